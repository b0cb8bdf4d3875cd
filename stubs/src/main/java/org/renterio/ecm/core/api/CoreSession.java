package org.renterio.ecm.core.api;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.renterio.ecm.core.api.impl.DocumentModelListImpl;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.api.security.PermissionProvider;
import org.renterio.ecm.core.query.sql.NXQLQuery;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.runtime.api.Framework;

/**
 * Stand-in for the host's session on the repository "default", kept in memory and shared by all
 * sessions. Each document handed out is a fresh copy bound to this session.
 */
public class CoreSession {

    public static final String DEFAULT_REPOSITORY = "default";

    /** The stored documents by id; each is only read or replaced under the store's lock. */
    protected static final Map<String, DocumentModel> STORE = new ConcurrentHashMap<>();

    protected static final String ROOT_ID = UUID.randomUUID().toString();

    static {
        DocumentModel root = new DocumentModel("Root");
        root.id = ROOT_ID;
        root.name = "";
        root.path = "/";
        STORE.put(root.id, root);
    }

    protected final String repositoryName;

    protected final RenterioPrincipal principal;

    public CoreSession(String repositoryName, RenterioPrincipal principal) {
        this.repositoryName = repositoryName == null ? DEFAULT_REPOSITORY : repositoryName;
        this.principal = principal;
    }

    public RenterioPrincipal getPrincipal() {
        return principal;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    protected static DocumentModel stored(DocumentRef ref) {
        DocumentModel doc = null;
        if (ref instanceof IdRef) {
            doc = STORE.get(ref.toString());
        } else if (ref instanceof PathRef) {
            doc = STORE.values().stream().filter(d -> ref.toString().equals(d.path)).findAny().orElse(null);
        }
        if (doc == null) {
            throw new DocumentNotFoundException("Document not found: " + ref);
        }
        return doc;
    }

    public DocumentModel getRootDocument() {
        return getDocument(new IdRef(ROOT_ID));
    }

    public DocumentModel getDocument(DocumentRef ref) {
        return stored(ref).copy(this);
    }

    public boolean exists(DocumentRef ref) {
        try {
            stored(ref);
            return true;
        } catch (DocumentNotFoundException e) {
            return false;
        }
    }

    /** A new placeless document of that type, to be given to createDocument. */
    public DocumentModel createDocumentModel(String type) {
        if (Framework.getService(SchemaManager.class).getDocumentType(type) == null) {
            throw new RenterioException("Unknown document type: " + type);
        }
        DocumentModel doc = new DocumentModel(type);
        doc.session = this;
        return doc;
    }

    /** A new document of that type to be created under the parent path with that name. */
    public DocumentModel createDocumentModel(String parentPath, String name, String type) {
        DocumentModel doc = createDocumentModel(type);
        doc.parentId = stored(new PathRef(parentPath)).id;
        doc.name = name;
        return doc;
    }

    /**
     * Stores the document: a new id, a path under its parent (a name unique among its siblings),
     * the initial state of its life cycle, dc:created and, when unset, dc:creator.
     */
    public DocumentModel createDocument(DocumentModel model) {
        DocumentModel doc = model.copy(null);
        doc.id = UUID.randomUUID().toString();
        if (doc.hasSchema("dublincore")) {
            doc.properties.put("dc:created", Calendar.getInstance());
            doc.properties.putIfAbsent("dc:creator", principal.getActingUser());
        }
        SchemaManager.LifeCycle lifeCycle = doc.getDocumentType().lifeCycle;
        doc.lifeCycleState = lifeCycle == null ? "project" : lifeCycle.initial;
        synchronized (STORE) {
            if (doc.parentId != null) {
                String name = doc.name == null ? doc.id : doc.name;
                String parentPath = STORE.get(doc.parentId).path;
                String base = parentPath.endsWith("/") ? parentPath : parentPath + "/";
                for (int i = 1; exists(new PathRef(base + name)); i++) {
                    name = doc.name + "." + i;
                }
                doc.name = name;
                doc.path = base + name;
            }
            STORE.put(doc.id, doc);
        }
        return getDocument(doc.getRef());
    }

    /** Stores the document's properties and hands out a fresh copy. */
    public DocumentModel saveDocument(DocumentModel doc) {
        synchronized (STORE) {
            DocumentModel stored = stored(doc.getRef()).copy(null);
            stored.properties = doc.copy(null).properties;
            STORE.put(stored.id, stored);
        }
        return getDocument(doc.getRef());
    }

    /** The in-memory store is written at once: nothing is left to save. */
    public void save() {
    }

    public DocumentModelList query(String query) {
        return query(query, 0);
    }

    /** The documents that the query selects, at most limit of them when limit is positive. */
    public DocumentModelList query(String query, int limit) {
        List<DocumentModel> docs = new NXQLQuery(query).filter(
                STORE.values().stream().map(d -> d.copy(this)).collect(Collectors.toList()));
        return docs.stream()
                   .limit(limit > 0 ? limit : Long.MAX_VALUE)
                   .collect(Collectors.toCollection(DocumentModelListImpl::new));
    }

    public DocumentModelList getChildren(DocumentRef ref) {
        String parentId = stored(ref).id;
        return STORE.values()
                    .stream()
                    .filter(d -> parentId.equals(d.parentId))
                    .map(d -> d.copy(this))
                    .collect(Collectors.toCollection(DocumentModelListImpl::new));
    }

    public boolean hasChildren(DocumentRef ref) {
        return !getChildren(ref).isEmpty();
    }

    public String followTransition(DocumentRef ref, String transition) {
        synchronized (STORE) {
            DocumentModel stored = stored(ref).copy(null);
            SchemaManager.LifeCycle lifeCycle = stored.getDocumentType().lifeCycle;
            String state = lifeCycle == null ? null : lifeCycle.transitions.get(transition);
            if (state == null) {
                throw new RenterioException("Unknown transition " + transition + " for " + stored.type);
            }
            stored.lifeCycleState = state;
            STORE.put(stored.id, stored);
            return state;
        }
    }

    public ACP getACP(DocumentRef ref) {
        return stored(ref).getACP();
    }

    /** Sets the document's policy; without overwrite its lists are added to the current ones. */
    public void setACP(DocumentRef ref, ACP acp, boolean overwrite) {
        synchronized (STORE) {
            DocumentModel stored = stored(ref).copy(null);
            if (overwrite || stored.acp == null) {
                stored.acp = (ACP) DocumentModel.copyValue(acp);
            } else {
                acp.getACLs().forEach(acl -> stored.acp.getOrCreateACL().addAll(acl));
            }
            STORE.put(stored.id, stored);
        }
    }

    public boolean hasPermission(DocumentRef ref, String permission) {
        return hasPermission(principal, ref, permission);
    }

    /**
     * Administrators and system sessions hold every permission; others need an entry granting it,
     * or a permission that covers it, on the document or one of its parents.
     */
    public boolean hasPermission(RenterioPrincipal user, DocumentRef ref, String permission) {
        if (user.isAdministrator()) {
            return true;
        }
        PermissionProvider permissions = Framework.getService(PermissionProvider.class);
        for (DocumentModel doc = stored(ref); doc != null; doc = doc.parentId == null ? null : STORE.get(doc.parentId)) {
            if (doc.acp == null) {
                continue;
            }
            for (ACL acl : doc.acp.getACLs()) {
                for (ACE ace : acl) {
                    if (ace.isGranted() && ace.getUsername().equals(user.getName())
                            && permissions.covers(ace.getPermission(), permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<String> filterGrantedPermissions(RenterioPrincipal user, DocumentRef ref, List<String> permissions) {
        return permissions.stream().filter(p -> hasPermission(user, ref, p)).collect(Collectors.toList());
    }
}
