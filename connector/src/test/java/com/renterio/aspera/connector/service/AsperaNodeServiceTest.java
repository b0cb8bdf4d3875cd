/*
 * Checks AsperaNodeService against the platform that start() boots once for the whole class. The
 * localFiles and upload helpers write local files and ask the node for upload specs.
 * TestPlatform.send then carries out those specs into TestPlatform.storage, where later calls such
 * as getAsperaTransfer, updateTransferStatuses and delete read the result. Each test works under
 * its own transfer id or storage folder ("t-up", "dl", "browse", "t-two", or a new document id),
 * so tests that share the node storage do not see each other's files.
 */
package com.renterio.aspera.connector.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renterio.aspera.connector.TestPlatform;
import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.AsperaTransfer;
import com.renterio.aspera.connector.api.AsperaTransferSpecContent;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;
import com.renterio.aspera.connector.api.entities.AsperaFilesBrowseResult;
import com.renterio.aspera.connector.api.entities.AsperaUploadFilter;
import com.renterio.aspera.connector.api.entities.AsperaUploadItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;

public class AsperaNodeServiceTest {

    /**
     * Shared by every test; it is set in start(), so it is null until that runs.
     */
    protected static AsperaNodeService nodeService;

    @BeforeAll
    public static void start() {
        // The platform has to be up before the next line, because Framework.getService only finds
        // services once it is running.
        TestPlatform.start();
        nodeService = Framework.getService(AsperaNodeService.class);
    }

    /** Local files to send, named as given, each holding its own name. */
    protected static List<String> localFiles(String... names) throws Exception {
        // A fresh temporary folder on each call lets several tests reuse names like "a.txt"
        // without overwriting each other's files.
        Path folder = Files.createTempDirectory("local");
        for (String name : names) {
            Files.writeString(folder.resolve(name), name);
        }
        // Absolute path strings in the order the names were given; each file holds its own name,
        // so a.txt contains the 5 characters "a.txt".
        return List.of(names).stream().map(n -> folder.resolve(n).toString()).collect(Collectors.toList());
    }

    /**
     * The transfer id is passed both as the id and as the last argument of getUploadSpecsRequest,
     * so the destination root and the tag checked below follow from that one id.
     */
    protected static AsperaTransferSpecs upload(String transferId, List<String> paths) {
        return nodeService.executeAsperaTransferSpecsRequest("upload",
                nodeService.getUploadSpecsRequest(transferId, paths, transferId));
    }

    @Test
    public void uploadSpecsComeFromTheNodeWithTokenAuthentication() throws Exception {
        // With one local file the node returns the spec for it first, so taking entry 0 of the
        // specs and of its paths is enough.
        AsperaTransferSpecContent spec = upload("t-up", localFiles("a.txt")).getTransferSpecs().get(0).getTransferSpec();
        assertEquals("token", spec.getAuthentication());
        assertEquals("send", spec.getDirection());
        assertEquals("/t-up", spec.getDestinationRoot());
        assertEquals("t-up", spec.getTags().getRenterio().getTransferId());
        assertEquals("a.txt", spec.getPaths().get(0).getDestination());
        // A non-empty token together with authentication "token" shows that the spec carries its
        // own credential from the node.
        assertFalse(spec.getToken().isEmpty());
    }

    @Test
    public void downloadSpecsPassOnTheNodeErrorStatus() throws Exception {
        // The file is written straight into the node storage, so it can be downloaded without any
        // upload first.
        Files.createDirectories(TestPlatform.storage.resolve("dl"));
        Files.writeString(TestPlatform.storage.resolve("dl/r.pdf"), "r");
        // Each entry is "source:destination"; the same pair is given twice to see how the node
        // handles a repeated destination name.
        AsperaTransferSpecContent spec = nodeService.executeAsperaTransferSpecsRequest("download",
                nodeService.getDownloadSpecsRequest(List.of("/dl/r.pdf:r.pdf", "/dl/r.pdf:r.pdf"), ""))
                                                    .getTransferSpecs()
                                                    .get(0)
                                                    .getTransferSpec();
        assertEquals("receive", spec.getDirection());
        // The second copy of the repeated destination gets "_1" inserted before the extension, so
        // r.pdf becomes r_1.pdf.
        assertEquals("r_1.pdf", spec.getPaths().get(1).getDestination());
        // A source missing from the storage makes the whole request throw, and the node's 404
        // status comes back through getStatusCode.
        RenterioException e = assertThrows(RenterioException.class,
                () -> nodeService.executeAsperaTransferSpecsRequest("download",
                        nodeService.getDownloadSpecsRequest(List.of("/dl/missing.pdf:m.pdf"), "")));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    public void browseCollectsEveryPageOfTheFolder() throws Exception {
        Path folder = Files.createDirectories(TestPlatform.storage.resolve("browse"));
        // 130 folders plus one file give a listing that the node does not return in a single page,
        // so the result has to be gathered from more than one page.
        for (int i = 0; i < 130; i++) {
            Files.createDirectory(folder.resolve("d" + i));
        }
        Files.writeString(folder.resolve("f.txt"), "f");
        List<AsperaFilesBrowseResult> pages = nodeService.browseAsperaFiles("/browse",
                List.of(AsperaUploadFilter.Type.DIRECTORY));
        assertEquals(2, pages.size());
        List<AsperaUploadItem> items = pages.stream().flatMap(p -> p.getItems().stream()).collect(Collectors.toList());
        // Counting distinct paths checks both that all 130 folders are present and that none is
        // repeated across the two pages.
        assertEquals(130, items.stream().map(AsperaUploadItem::getPath).distinct().count());
        // Only folders come back, because the DIRECTORY filter leaves out f.txt.
        assertTrue(items.stream().allMatch(i -> i.getUploadType() == AsperaUploadFilter.Type.DIRECTORY));
    }

    @Test
    public void asperaTransferIsCompletedOnlyWhenAllItsNodeTransfersAre() throws Exception {
        // Both files are sent in one node transfer tagged "t-two"; they land under "/t-two" in the
        // storage.
        TestPlatform.send(upload("t-two", localFiles("a.txt", "b.txt")));
        AsperaTransfer transfer = nodeService.getAsperaTransfer("t-two");
        assertTrue(transfer.isCompleted());
        assertEquals(Map.of("/t-two/a.txt", "completed", "/t-two/b.txt", "completed"),
                transfer.getTransferredFilesStatuses());
        assertEquals(2, transfer.getFilesCompleted());

        // c.txt is deleted right after it is written, so the second send under the same id "t-two"
        // fails for that file.
        List<String> paths = localFiles("c.txt");
        Files.delete(Path.of(paths.get(0)));
        TestPlatform.send(upload("t-two", paths));
        transfer = nodeService.getAsperaTransfer("t-two");
        // getAsperaTransfer combines every node transfer with this id, so the earlier completed
        // send no longer makes the whole transfer completed.
        assertFalse(transfer.isCompleted());
        assertEquals("error", transfer.getTransferredFilesStatuses().get("/t-two/c.txt"));
        // An id that no node transfer carries gives WAITING rather than an error.
        assertEquals(Transfer.STATUS.WAITING, nodeService.getAsperaTransfer("t-none").getStatus());
    }

    /** A new transfer listing a.txt and b.txt. */
    protected static Transfer newTransfer(CloseableCoreSession session) {
        // The false argument is the auto-completion flag that the upload tests pass as
        // autoComplete, so this transfer is not completed automatically.
        Transfer transfer = Framework.getService(AsperaService.class)
                                     .createTransferDocument(session, false)
                                     .getAdapter(Transfer.class);
        // Each definition records the name, a size of 1, the kind "file", a MIME type and a null
        // last value; the names are what the node statuses are matched against.
        transfer.addFileDefinition("a.txt", 1, "file", "text/plain", null);
        transfer.addFileDefinition("b.txt", 1, "file", "text/plain", null);
        // The definitions must be saved before the upload and the reload below, which read the
        // stored document.
        transfer.save();
        return transfer;
    }

    @Test
    public void updateTransferStatusesTakesTheNodeStatusesByFileName() throws Exception {
        try (CloseableCoreSession session = TestPlatform.session("node-user")) {
            Transfer transfer = newTransfer(session);
            // Only a.txt is sent, under the document id, so b.txt has no node status.
            TestPlatform.send(upload(transfer.getId(), localFiles("a.txt")));
            // The reload picks up the saved definitions. Statuses come back in definition order:
            // a.txt takes COMPLETED from the node, and b.txt, which has no node status, stays
            // UPLOADING.
            Transfer updated = nodeService.updateTransferStatuses(transfer.reload()).getAdapter(Transfer.class);
            assertEquals(List.of("COMPLETED", "UPLOADING"), updated.getFilesDefinition()
                                                                .stream()
                                                                .map(f -> f.get("status"))
                                                                .collect(Collectors.toList()));
        }
    }

    @Test
    public void deleteRemovesTheFilesFromTheTransferAndTheNode() throws Exception {
        try (CloseableCoreSession session = TestPlatform.session("node-user")) {
            Transfer transfer = newTransfer(session);
            TestPlatform.send(upload(transfer.getId(), localFiles("a.txt", "b.txt")));
            // Deleting a.txt drops its definition from the transfer and its file from the node
            // storage, and leaves b.txt in both.
            assertTrue(nodeService.delete(session, transfer.getId(), List.of("a.txt")));
            assertEquals(List.of("b.txt"), transfer.reload().getFiles());
            assertFalse(Files.exists(TestPlatform.storage.resolve(transfer.getId() + "/a.txt")));
            assertTrue(Files.exists(TestPlatform.storage.resolve(transfer.getId() + "/b.txt")));
            // Deleting the same name again still returns true, so a name already removed is not
            // treated as a failure.
            assertTrue(nodeService.delete(session, transfer.getId(), List.of("a.txt")));
        }
    }
}
