/*
 * Runs the plug-in's automation operations and batch handlers inside the platform that
 * TestPlatform starts, as ops-user. Each test instance opens its own session in a field
 * initializer and closes it after the test. run passes input and parameters through an
 * OperationContext that is closed after the call. create and file build documents under a parent,
 * and file stores a text blob whose content is its own name. The tests cover the GetChildrenBlobs
 * listing, the page provider's permission filter, batch creation, the S3 handler's key handling,
 * and querying node transfers by tag.
 */
package com.renterio.aspera.connector.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.TestPlatform;
import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;
import com.renterio.aspera.connector.service.AsperaNodeService;
import com.renterio.aspera.connector.service.AsperaService;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchHandler;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchManager;
import org.renterio.ecm.automation.server.jaxrs.batch.handler.BatchFileInfo;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.impl.ACPImpl;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.BlobProvider;
import org.renterio.runtime.api.Framework;

public class OperationsTest {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JUnit builds one instance per test, so each test gets a fresh session that close releases.
     */
    protected CloseableCoreSession session = TestPlatform.session("ops-user");

    @BeforeAll
    public static void start() {
        TestPlatform.start();
    }

    @AfterEach
    public void close() {
        session.close();
    }

    /**
     * The context is closed by try-with-resources once the operation returns.
     */
    protected Object run(String operation, Object input, Map<String, ?> params) throws Exception {
        try (OperationContext context = new OperationContext(session)) {
            context.setInput(input);
            return Framework.getService(AutomationService.class).run(context, operation, params);
        }
    }

    /**
     * The title is used both as the document name and as dc:title, so relative paths below show
     * titles.
     */
    protected DocumentModel create(DocumentModel parent, String type, String title) {
        DocumentModel doc = session.createDocumentModel(parent.getPathAsString(), title, type);
        doc.setPropertyValue("dc:title", title);
        return session.createDocument(doc);
    }

    /**
     * The blob's content equals its name, so its expected digest is digest(name).
     */
    protected DocumentModel file(DocumentModel parent, String name) throws Exception {
        DocumentModel doc = create(parent, "File", name);
        BlobProvider provider = Framework.getService(BlobManager.class).getBlobProvider("default");
        // The blob is written to the default provider and read back by its key, so the document
        // holds a provider-stored blob.
        String key = provider.writeBlob(Blobs.createBlob(name, "text/plain", null, name));
        doc.setPropertyValue("file:content", provider.readBlob(key, name, "text/plain", null));
        return session.saveDocument(doc);
    }

    /** Aspera.GetChildrenBlobs on the document: each entry's relative path with its digest. */
    protected Map<String, String> childrenBlobs(DocumentModel doc) throws Exception {
        // The operation returns a JSON array of entries; a TreeMap keyed by relative path makes
        // the comparison independent of order.
        Blob blob = (Blob) run(GetChildrenBlobs.ID, doc, Map.of());
        Map<String, String> result = new TreeMap<>();
        for (JsonNode entry : MAPPER.readTree(blob.getString())) {
            result.put(entry.get("asp:relativePath").asText(), entry.get("file:content/digest").asText());
        }
        return result;
    }

    /**
     * Builds the expected digest the same way file builds its content, from a text blob of that
     * content.
     */
    protected static String digest(String content) {
        return Blobs.createBlob(content, "text/plain", null, "x").getDigest();
    }

    @Test
    public void getChildrenBlobsListsTheFilesOfEachKindOfDocument() throws Exception {
        // The transfer's target document is the user's workspace, which serves as a writable
        // parent.
        DocumentModel workspace = Framework.getService(AsperaService.class)
                                           .createTransferDocument(session, false)
                                           .getAdapter(Transfer.class)
                                           .getTargetDoc();
        DocumentModel folder = create(workspace, "Folder", "F");
        DocumentModel a = file(folder, "a.txt");
        file(create(folder, "Folder", "sub"), "b.txt");
        DocumentModel empty = create(folder, "Folder", "empty");
        // An empty folder is listed as a single .Aspera_EmptyFile entry whose digest is that of
        // empty content.
        String emptyKey = digest("");

        // A file alone is listed under its own name; a folder prefixes its name and walks into its
        // subfolders.
        assertEquals(Map.of("a.txt", digest("a.txt")), childrenBlobs(a));
        assertEquals(Map.of("F/a.txt", digest("a.txt"), "F/sub/b.txt", digest("b.txt"),
                "F/empty/.Aspera_EmptyFile", emptyKey), childrenBlobs(folder));
        assertEquals(Map.of("empty/.Aspera_EmptyFile", emptyKey), childrenBlobs(empty));

        DocumentModel collection = create(workspace, "Collection", "C");
        // An empty collection also gets the placeholder entry.
        assertEquals(Map.of("C/.Aspera_EmptyFile", emptyKey), childrenBlobs(collection));
        // Once the collection holds a.txt and F, each member is listed under C/, and the folder
        // member is walked recursively.
        collection.setPropertyValue("collection:documentIds", new ArrayList<>(List.of(a.getId(), folder.getId())));
        collection = session.saveDocument(collection);
        assertEquals(Map.of("C/a.txt", digest("a.txt"), "C/F/a.txt", digest("a.txt"), "C/F/sub/b.txt", digest("b.txt"),
                "C/F/empty/.Aspera_EmptyFile", emptyKey), childrenBlobs(collection));

        DocumentModel transfer = Framework.getService(AsperaService.class).createTransferDocument(session, false);
        // A transfer document as input makes the operation throw.
        assertThrows(RenterioException.class, () -> childrenBlobs(transfer));
    }

    @Test
    public void pageProviderKeepsTheDocumentsTheUserMayChange() throws Exception {
        DocumentModel folder;
        // A system session builds the fixture, so ops-user's own rights do not limit its creation.
        try (CloseableCoreSession system = CoreInstance.openCoreSessionSystem(null)) {
            DocumentModel model = system.createDocumentModel("/", "pp", "Folder");
            folder = system.createDocument(model);
            // Each child grants ops-user exactly one permission and is named after it.
            for (String permission : List.of("ReadWrite", "Read", "Everything")) {
                DocumentModel child = system.createDocument(system.createDocumentModel(folder.getPathAsString(), permission, "File"));
                ACPImpl acp = new ACPImpl();
                acp.getOrCreateACL().add(new ACE("ops-user", permission, true));
                child.setACP(acp, true);
            }
        }
        List<DocumentModel> docs = (List<DocumentModel>) run(AsperaPageProvider.ID, null,
                Map.of("providerName", "folder_children", "queryParams", folder.getId()));
        // Only the children granting ReadWrite or Everything are kept; the read-only one is
        // dropped. Names are sorted because the provider's order is not asserted.
        assertEquals(List.of("Everything", "ReadWrite"), docs.stream().map(DocumentModel::getName).sorted().collect(Collectors.toList()));
    }

    @Test
    public void initBatchUploadOpensABatchOnTheS3Handler() throws Exception {
        // The operation returns the new batch key, whose batch is handled by s3.
        String key = (String) run(InitBatchUpload.ID, null, Map.of());
        assertEquals("s3", Framework.getService(BatchManager.class).getBatch(key).getHandlerName());
    }

    @Test
    public void asperaS3HandlerPrefixesTheKeysOnce() throws Exception {
        // The object is placed in node storage, which lies under the bucket prefix.
        Files.createDirectories(TestPlatform.storage.resolve("s3"));
        Files.writeString(TestPlatform.storage.resolve("s3/x.txt"), "x");
        BatchHandler handler = Framework.getService(BatchManager.class).getHandler("asperaS3");
        String batch = handler.newBatch(null).getKey();
        // Keys are accepted both without and with PREFIX, so an already prefixed key is not
        // prefixed a second time; a missing object returns false.
        assertTrue(handler.completeUpload(batch, "0", new BatchFileInfo("s3/x.txt", "x.txt", "text/plain", 1, null)));
        assertTrue(handler.completeUpload(batch, "1", new BatchFileInfo(TestPlatform.PREFIX + "s3/x.txt", "x.txt", "text/plain", 1, null)));
        assertFalse(handler.completeUpload(batch, "2", new BatchFileInfo("s3/none.txt", "none.txt", "text/plain", 1, null)));
    }

    @Test
    public void queryTransfersReturnsTheNodeTransfersOfATag() throws Exception {
        AsperaNodeService nodeService = Framework.getService(AsperaNodeService.class);
        Path local = Files.writeString(Files.createTempDirectory("local").resolve("q.txt"), "q");
        // Three uploads are tagged q1, q2 and q1, and each spec is posted to the node.
        for (String tag : List.of("q1", "q2", "q1")) {
            AsperaTransferSpecs specs = nodeService.executeAsperaTransferSpecsRequest("upload",
                    nodeService.getUploadSpecsRequest(tag, List.of(local.toString()), tag));
            TestPlatform.send(specs);
        }
        // The tag filter selects the two q1 transfers, and count 1 limits the reply to one entry.
        Map<String, Serializable> params = Map.of("action", "upload", "tags", "transferId=q1");
        JsonNode transfers = MAPPER.readTree(((Blob) run(QueryTransfers.ID, null, params)).getString());
        assertEquals(2, transfers.size());
        for (JsonNode transfer : transfers) {
            assertEquals("q1", transfer.at("/start_spec/tags/renterio/transferId").asText());
        }
        assertEquals(1, MAPPER.readTree(((Blob) run(QueryTransfers.ID, null,
                Map.of("action", "upload", "tags", "transferId=q1", "count", 1))).getString()).size());
    }
}
