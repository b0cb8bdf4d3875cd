package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renterio.common.utils.Path;
import org.renterio.ecm.core.api.adapter.DocumentAdapterFactory;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.api.security.impl.ACPImpl;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.core.schema.types.Schema;
import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;

/**
 * Stand-in for the host's document: a copy of the stored document, bound to the session that
 * handed it out. Property changes reach the store through CoreSession.saveDocument.
 */
public class DocumentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;

    protected final String type;

    protected String name;

    protected String parentId;

    protected String path;

    protected String lifeCycleState;

    protected ACP acp;

    protected Map<String, Serializable> properties = new HashMap<>();

    protected transient CoreSession session;

    public DocumentModel(String type) {
        this.type = type;
    }

    /** A copy with the same data, deeply copied, bound to the given session. */
    protected DocumentModel copy(CoreSession boundTo) {
        DocumentModel doc = new DocumentModel(type);
        doc.id = id;
        doc.name = name;
        doc.parentId = parentId;
        doc.path = path;
        doc.lifeCycleState = lifeCycleState;
        doc.acp = (ACP) copyValue(acp);
        doc.properties = (Map<String, Serializable>) copyValue((Serializable) properties);
        doc.session = boundTo;
        return doc;
    }

    /**
     * Copies maps and lists deeply; whole numbers become Long, as the host stores them.
     */
    public static Serializable copyValue(Serializable value) {
        if (value instanceof Map) {
            Map<String, Serializable> map = new HashMap<>();
            ((Map<String, Serializable>) value).forEach((k, v) -> map.put(k, copyValue(v)));
            return (Serializable) map;
        } else if (value instanceof List) {
            ArrayList<Serializable> list = new ArrayList<>();
            ((List<Serializable>) value).forEach(v -> list.add(copyValue(v)));
            return list;
        } else if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        } else if (value instanceof Calendar) {
            return (Serializable) ((Calendar) value).clone();
        } else if (value instanceof ACP) {
            ACPImpl acp = new ACPImpl();
            ((ACP) value).getACLs().forEach(acl -> {
                ACL copy = new ACL(acl.getName());
                copy.addAll(acl);
                acp.getACLs().add(copy);
            });
            return acp;
        }
        return value;
    }

    public String getId() {
        return id;
    }

    public DocumentRef getRef() {
        return id == null ? null : new IdRef(id);
    }

    public DocumentRef getParentRef() {
        return parentId == null ? null : new IdRef(parentId);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        Serializable title = hasSchema("dublincore") ? getPropertyValue("dc:title") : null;
        return title != null ? title.toString() : name;
    }

    public String getPathAsString() {
        return path;
    }

    public Path getPath() {
        return path == null ? null : new Path(path);
    }

    public boolean isFolder() {
        return getDocumentType().folderish;
    }

    public String getCurrentLifeCycleState() {
        return lifeCycleState;
    }

    public boolean followTransition(String transition) {
        lifeCycleState = session.followTransition(getRef(), transition);
        return true;
    }

    public ACP getACP() {
        return (ACP) copyValue(acp);
    }

    public void setACP(ACP acp, boolean overwrite) {
        session.setACP(getRef(), acp, overwrite);
        this.acp = session.getACP(getRef());
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public String getRepositoryName() {
        return session == null ? CoreSession.DEFAULT_REPOSITORY : session.getRepositoryName();
    }

    protected SchemaManager.DocumentType getDocumentType() {
        return Framework.getService(SchemaManager.class).getDocumentType(type);
    }

    public String[] getSchemas() {
        return getDocumentType().schemas.toArray(new String[0]);
    }

    public boolean hasSchema(String schema) {
        return getDocumentType().schemas.contains(schema);
    }

    /** The field that "prefix:name" or "schema:name" names among this document's schemas. */
    protected Field getField(String xpath) {
        int colon = xpath.indexOf(':');
        SchemaManager schemaManager = Framework.getService(SchemaManager.class);
        for (String schemaName : getDocumentType().schemas) {
            Schema schema = schemaManager.getSchema(schemaName);
            if (colon > 0 && (schema.getPrefix().equals(xpath.substring(0, colon)) || schemaName.equals(xpath.substring(0, colon)))) {
                Field field = schema.getFields().get(xpath.substring(colon + 1));
                if (field != null) {
                    return field;
                }
            }
        }
        throw new RenterioException("No such property: " + xpath + " on document type " + type);
    }

    protected String key(Field field) {
        return field.getDeclaringType().getPrefix() + ":" + field.getName();
    }

    /**
     * The value at "prefix:name[/sub…]": a sub part reads an entry of a map, an index of a list or
     * a blob's name, mime-type, length or digest. An unset list reads as an empty list, also inside
     * the entries of a complex list.
     */
    public Serializable getPropertyValue(String xpath) {
        String[] parts = xpath.split("/");
        Field field = getField(parts[0]);
        Serializable value = properties.get(key(field));
        if (value == null && field.isList()) {
            value = new ArrayList<>();
            properties.put(key(field), value);
        }
        if (value instanceof List && !field.getFields().isEmpty()) {
            for (Serializable entry : (List<Serializable>) value) {
                field.getFields()
                     .stream()
                     .filter(Field::isList)
                     .forEach(sub -> ((Map<String, Serializable>) entry).putIfAbsent(sub.getName(), new ArrayList<>()));
            }
        }
        for (int i = 1; i < parts.length && value != null; i++) {
            if (value instanceof Blob) {
                Blob blob = (Blob) value;
                value = "name".equals(parts[i]) ? blob.getFilename()
                        : "mime-type".equals(parts[i]) ? blob.getMimeType()
                        : "length".equals(parts[i]) ? (Serializable) blob.getLength() : blob.getDigest();
            } else if (value instanceof Map) {
                value = ((Map<String, Serializable>) value).get(parts[i]);
            } else if (value instanceof List) {
                value = ((List<Serializable>) value).get(Integer.parseInt(parts[i]));
            }
        }
        return value;
    }

    public void setPropertyValue(String xpath, Serializable value) {
        properties.put(key(getField(xpath)), copyValue(value));
    }

    public Serializable getProperty(String schemaName, String fieldName) {
        return getPropertyValue(schemaName + ":" + fieldName);
    }

    /** Every field of the schema, prefixed; null when this document lacks the schema. */
    public Map<String, Object> getProperties(String schemaName) {
        if (!hasSchema(schemaName)) {
            return null;
        }
        Schema schema = Framework.getService(SchemaManager.class).getSchema(schemaName);
        Map<String, Object> result = new LinkedHashMap<>();
        schema.getFields().values().forEach(f -> result.put(key(f), getPropertyValue(key(f))));
        return result;
    }

    /** The adapter that the "adapters" extension point registers for the class, or null. */
    public <T> T getAdapter(Class<T> itf) {
        for (Element adapter : Framework.getExtensions("adapters")) {
            if (adapter.getAttribute("class").equals(itf.getName())) {
                DocumentAdapterFactory factory = Framework.newInstance(adapter.getAttribute("factory"));
                return itf.cast(factory.getAdapter(this, itf));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type + ":" + id + ":" + path;
    }
}
