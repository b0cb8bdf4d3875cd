/*
 * Builds a JSON list of download entries for a file, folder or collection document: one entry per
 * blob to fetch, plus a placeholder entry for each empty folder or collection. run() picks a
 * branch by document kind. It queries descendants by path, or collected documents by id, and hands
 * them to the two download helpers. Those helpers append maps holding the document path, a
 * relative path for the target tree and the blob digest key to a shared entries list. xPath
 * decides both which property holds the blob and the name of the digest key.
 */
package com.renterio.aspera.connector.operations;

import com.renterio.aspera.connector.helpers.FolderUploadHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renterio.common.utils.Path;
import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.SortInfo;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.platform.query.nxql.NXQLQueryBuilder;
import org.renterio.runtime.api.Framework;

@Operation(id = GetChildrenBlobs.ID, category = "Aspera", label = "Get Children Blobs", description = "Get children blobs' digests and filename to start download from a document(s).")
public class GetChildrenBlobs {

    public static final String ID = "Aspera.GetChildrenBlobs";

    /**
     * The placeholders take the document type and the ancestor path. STARTSWITH on ecm:path
     * selects descendants at any depth, not only direct children, and trashed documents are left
     * out.
     */
    protected static final String QUERY = "SELECT * FROM ? WHERE ecm:path STARTSWITH '?' AND ecm:isTrashed = 0";

    protected static final String QUERY_BY_UUID = "SELECT * FROM Document WHERE ecm:uuid IN ? AND ecm:isTrashed = 0";

    @Context
    protected CoreSession session;

    @Deprecated
    @Param(name = "folderId", required = false)
    protected DocumentModel folder;

    /**
     * Property path of the blob; it also names the digest key written in each entry as xPath +
     * "/digest".
     */
    @Param(name = "xpath", required = false)
    protected String xPath = "file:content";

    /**
     * Type filled into the FROM clause of QUERY, so only descendants of this type are listed.
     */
    @Param(name = "childrenType", required = false)
    protected String childrenType = "Document";

    @OperationMethod
    public Blob run(DocumentModel document) throws IOException {
        List<DocumentModel> docs = new ArrayList<>();
        String emptyBlobKey = FolderUploadHelper.getEmptyBlobKey();
        List<Object> entries = new ArrayList<>();

        // A document with a blob counts as a file even if it is also folderish, because this check
        // comes first.
        if (isFile(document)) {
            // Add superdoc to the list
            docs.add(document);
            // The document itself is the only element, so its relative path reduces to its blob
            // file name.
            downloadUtilForFileFolder(docs, entries, document);
            // For folder document type.
        } else if (isFolder(document)) {
            // root childs
            docs.addAll(session.query(getFormattedQuery(document)));
            // A folder without descendants still yields one placeholder entry, so a folder never
            // produces an empty list.
            if (docs.isEmpty()) {
                entries.add(emptyFolderCollectionHandler(document, emptyBlobKey));
            } else {
                downloadUtilForFileFolder(docs, entries, document);
            }
            // for collection document type
        } else if (isCollection(document)) {
            // The cast expects the documentIds property to be an ArrayList; a null value is
            // treated as empty below.
            ArrayList<String> collectionDocumentUUIDs = (ArrayList<String>) document.getProperty("collection",
                    "documentIds");
            if (!isEmptyCollection(collectionDocumentUUIDs)) {
                // handler for collection document type that has at least one
                // document child
                List<DocumentModel> collectionDocumentContent = new ArrayList<>();
                collectionDocumentContent.addAll(session.query(getFormattedQueryByUUID(collectionDocumentUUIDs)));
                // Paths of all collected documents start with the collection title
                collectionDocumentContent
                        .forEach(doc -> downloadUtilForCollection(session.query(getFormattedQuery(doc)), entries, doc,
                                document, emptyBlobKey));
            } else {
                // handler for collection document type that is empty.
                entries.add(emptyFolderCollectionHandler(document, emptyBlobKey));
            }
        } else {
            throw new RenterioException("Unsupported document type for aspera download.");
        }

        return Blobs.createJSONBlobFromValue(entries);
    }

    /**
     * Entry for a folder or collection with nothing to download. The relative path is the
     * document's last path segment, then "/", then the placeholder file name, and the digest is
     * the shared empty-blob key. Example: path /ws/Reports gives Reports/ followed by the
     * placeholder name.
     */
    private Map<String, Serializable> emptyFolderCollectionHandler(DocumentModel document, String emptyBlobKey) {
        Map<String, Serializable> proj = new HashMap<>();
        proj.put("ecm:path", document.getPathAsString());
        Path relativePath = document.getPath().removeFirstSegments(document.getPath().segmentCount() - 1).append("/")
                .append(".Aspera_EmptyFile");
        proj.put("asp:relativePath", relativePath.toString());
        proj.put(xPath + "/digest", emptyBlobKey);
        return proj;
    }

    /**
     * Adds the entries for one collected document (parentDocument) of the collection being
     * downloaded; docs holds that document's descendants. Three cases add entries: a file without
     * descendants, a folder without descendants, and a folder with descendants. Any other case
     * adds nothing.
     */
    protected void downloadUtilForCollection(DocumentModelList docs, List<Object> entries,
            DocumentModel parentDocument, DocumentModel documentToBeDownloaded, String emptyBlobKey) {
        // handler for a collection that contains a single file as an
        // item
        if (isFile(parentDocument) && docs.size() == 0) {
            Map<String, Serializable> proj = new HashMap<>();
            proj.put("ecm:path", parentDocument.getPathAsString());
            Path relativePath = parentDocument.getPath()
                    .removeFirstSegments(parentDocument.getPath().segmentCount() - 1);
            String blobKey = FolderUploadHelper.getBlobKey(parentDocument, xPath);
            // Here the relative path ends with the document's last path segment, not with the
            // blob's file name as in the other branches.
            proj.put("asp:relativePath", documentToBeDownloaded.getTitle() + "/" + relativePath.toString());
            proj.put(xPath + "/digest", blobKey);
            entries.add(proj);
        } else if (isFolder(parentDocument) && docs.size() == 0) {
            // handler for a collection that contains an empty folder
            Map<String, Serializable> proj = emptyFolderCollectionHandler(parentDocument, emptyBlobKey);
            // Prefixes the collection title onto the relative path built by
            // emptyFolderCollectionHandler.
            proj.replace("asp:relativePath", documentToBeDownloaded.getTitle() + "/" + proj.get("asp:relativePath"));
            entries.add(proj);
        } else if (isFolder(parentDocument) && docs.size() != 0) {
            // handler for a collection that contains a folder that contains
            // files
            // or other folders as items
            for (DocumentModel doc : docs) {
                String blobKey;
                // Folders that have children get no entry of their own; their content arrives as
                // other descendants in docs.
                if (isFile(doc) || (isFolder(doc) && !session.hasChildren(doc.getRef()))) {
                    Map<String, Serializable> proj = new HashMap<>();
                    proj.put("ecm:path", doc.getPathAsString());
                    // Dropping all but the last segment of the collected folder's path makes the
                    // relative path start at that folder's name. Example: folder /ws/A has 2
                    // segments, and descendant /ws/A/b/c loses 1 to give A/b/c, then loses its
                    // last to give A/b.
                    Path relativePath = doc.getPath().removeFirstSegments(parentDocument.getPath().segmentCount() - 1)
                            .removeLastSegments(1);
                    if (isFile(doc)) {
                        relativePath = relativePath.append((String) doc.getPropertyValue(xPath + "/name"));
                        blobKey = FolderUploadHelper.getBlobKey(doc, xPath);
                    } else {
                        relativePath = relativePath.append(doc.getTitle()).append("/")
                                .append(".Aspera_EmptyFile");
                        blobKey = emptyBlobKey;
                    }
                    proj.put("asp:relativePath", documentToBeDownloaded.getTitle() + "/" + relativePath.toString());
                    proj.put(xPath + "/digest", blobKey);
                    entries.add(proj);
                }
            }
        }
    }

    /**
     * Adds one entry for each file, childless folder or collection in docs, with relative paths
     * rooted at the name of documentToBeDownloaded. Folders that have children add nothing
     * themselves.
     */
    protected void downloadUtilForFileFolder(List<DocumentModel> docs, List<Object> entries,
            DocumentModel documentToBeDownloaded) {
        String emptyBlobKey = FolderUploadHelper.getEmptyBlobKey();
        for (DocumentModel doc : docs) {
            String blobKey;
            // A collection met here gets a single placeholder entry under its title, not entries
            // for the documents it collects.
            if (isFile(doc) || (isFolder(doc) && !session.hasChildren(doc.getRef())) || isCollection(doc)) {
                Map<String, Serializable> proj = new HashMap<>();
                proj.put("ecm:path", doc.getPathAsString());
                // Example: downloading /ws/F (2 segments) with descendant file /ws/F/sub/x.
                // Removing 1 first segment gives F/sub/x, dropping the last gives F/sub, and the
                // blob's file name is appended. For the downloaded document itself the path
                // becomes empty, leaving just the file name.
                Path relativePath = doc.getPath()
                        .removeFirstSegments(documentToBeDownloaded.getPath().segmentCount() - 1).removeLastSegments(1);
                if (isFile(doc)) {
                    relativePath = relativePath.append((String) doc.getPropertyValue(xPath + "/name"));
                    blobKey = FolderUploadHelper.getBlobKey(doc, xPath);
                } else {
                    relativePath = relativePath.append(doc.getTitle()).append("/")
                            .append(".Aspera_EmptyFile");
                    blobKey = emptyBlobKey;
                }
                proj.put("asp:relativePath", relativePath.toString());
                proj.put(xPath + "/digest", blobKey);
                entries.add(proj);
            }
        }

    }

    /**
     * A document counts as a file only if it has a non-null value at xPath; its type plays no
     * part.
     */
    protected boolean isFile(DocumentModel document) {
        return hasBlobContent(document);
    }

    protected boolean isFolder(DocumentModel document) {
        return document.isFolder();
    }

    protected boolean isCollection(DocumentModel document) {
        if (document.getProperties("collection") != null
                && document.getProperties("collection").containsKey("collection:documentIds")) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isEmptyCollection(ArrayList<String> collectionDocumentUUIDs) {
        if (collectionDocumentUUIDs == null || collectionDocumentUUIDs.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean hasBlobContent(DocumentModel document) {
        if (document == null) {
            return false;
        }
        // The schema is found from the field that xPath names, so the check follows whatever
        // property xPath points to.
        SchemaManager schemaManager = Framework.getService(SchemaManager.class);
        Field field = schemaManager.getField(xPath);
        String contentSchema = field != null ? field.getDeclaringType().getSchema().getName() : "";
        return document.hasSchema(contentSchema) && document.getPropertyValue(xPath) != null;
    }

    protected String getFormattedQuery(DocumentModel document) {
        // Parameters are inserted unquoted. The type name must stay bare in the FROM clause, and
        // the path placeholder is already quoted in QUERY.
        return NXQLQueryBuilder.getQuery(QUERY,
                new Object[] { childrenType, document.getPathAsString() }, false, true, null, new SortInfo[0]);
    }

    protected String getFormattedQueryByUUID(ArrayList<String> collectionDocumentIds) {
        // Quoting is turned on here, unlike in getFormattedQuery, because the ids are string
        // values inside the IN list.
        return NXQLQueryBuilder.getQuery(QUERY_BY_UUID,
                new Object[] { collectionDocumentIds }, true, true, null, new SortInfo[0]);
    }
}
