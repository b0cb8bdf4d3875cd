/*
 * Runs AsperaService's completion, retry and scheduled sync of upload transfers from start to end.
 * startedTransfer opens a session for "uploader" and creates a transfer listing the given local
 * paths. It sends those that exist to the node storage and returns the transfer in the started
 * state. run calls the service inside a transaction and waits for the works it scheduled before
 * reloading the transfer. The tests check lifecycle states and the per-file "status",
 * "createdDocId", "messages" and "failedFileInfos" entries, as well as the documents created under
 * the transfer's target. The session field is opened in startedTransfer and closed after each
 * test, so each test opens it through that helper.
 */
package com.renterio.aspera.connector.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renterio.aspera.connector.TestPlatform;
import com.renterio.aspera.connector.adapter.Transfer;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.ecm.core.event.EventService;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * The upload jobs as the plug-in runs them: files sent to the node, then synced, completed and
 * retried into the transfer's target.
 */
public class UploadJobsTest {

    /**
     * Set once in start() and shared by every test.
     */
    protected static AsperaService service;

    protected static AsperaNodeService nodeService;

    /**
     * Replaced on each startedTransfer call; a test that calls it twice closes the first session
     * itself.
     */
    protected CloseableCoreSession session;

    @BeforeAll
    public static void start() {
        TestPlatform.start();
        service = Framework.getService(AsperaService.class);
        nodeService = Framework.getService(AsperaNodeService.class);
    }

    @AfterEach
    public void restoreFolderCreation() {
        // Removing the property brings back the default, under which empty folders from the node
        // listing are created; without this, a test that set it to "false" would change the
        // outcome of later tests.
        Framework.getProperties().remove(AsperaService.ENABLE_CREATION_EMPTY_FOLDERS_PROPERTY_NAME);
        session.close();
    }

    /**
     * A started transfer of the user "uploader" listing the local files and folders; those that
     * exist are sent to the node.
     */
    protected Transfer startedTransfer(boolean autoComplete, Path... local) throws Exception {
        // Overwrites the session field, which is why the sync test closes the previous session
        // before its second call.
        session = TestPlatform.session("uploader");
        Transfer transfer = service.createTransferDocument(session, autoComplete).getAdapter(Transfer.class);
        for (Path path : local) {
            // A folder is recorded with size 0, kind "folder" and MIME "inode/directory". A
            // missing path also gets size 0 but is recorded as a text file.
            boolean folder = Files.isDirectory(path);
            transfer.addFileDefinition(path.getFileName().toString(), Files.isRegularFile(path) ? Files.size(path) : 0,
                    folder ? "folder" : "file", folder ? "inode/directory" : "text/plain", null);
        }
        transfer.save();
        // Paths that do not exist stay in the definitions but are not sent, so the node never has
        // them; this is how the tests make a file missing from the storage.
        List<String> sent = List.of(local).stream().filter(Files::exists).map(Path::toString).collect(Collectors.toList());
        // No upload request is made when nothing exists locally, so the node has no transfer for
        // this id.
        if (!sent.isEmpty()) {
            TestPlatform.send(nodeService.executeAsperaTransferSpecsRequest("upload",
                    nodeService.getUploadSpecsRequest(transfer.getId(), sent, transfer.getId())));
        }
        // The reload picks up the saved definitions before the move to started, which the
        // completion and sync code act on.
        return transfer.reload().toStarted();
    }

    protected static Path file(Path folder, String name) throws Exception {
        // Parent folders are created first, so nested names such as "photos/2020/x.jpg" work; each
        // file holds its own name.
        Files.createDirectories(folder.resolve(name).getParent());
        return Files.writeString(folder.resolve(name), name);
    }

    /** Runs the action in a transaction, then the works it scheduled; returns the reloaded transfer. */
    protected Transfer run(Runnable action, Transfer transfer) throws Exception {
        TransactionHelper.startTransaction();
        action.run();
        // The commit comes before awaitWorks, so the works scheduled by the action run against the
        // committed changes.
        TransactionHelper.commitOrRollbackTransaction();
        TestPlatform.awaitWorks();
        return transfer.reload();
    }

    protected static List<Serializable> field(Transfer transfer, String key) {
        // One value per file definition, in definition order; a definition without the key gives
        // null.
        return transfer.getFilesDefinition().stream().map(f -> f.get(key)).collect(Collectors.toList());
    }

    protected String target(Transfer transfer) {
        return transfer.getTargetDoc().getPathAsString();
    }

    @Test
    public void completeImportsEachFileIntoTheTarget() throws Exception {
        Path local = Files.createTempDirectory("local");
        Transfer transfer = startedTransfer(false, file(local, "a.txt"), file(local, "b.txt"));
        Transfer done = run(() -> service.completeTransfer(transfer), transfer);
        assertEquals("completed", done.getLifecycleState());
        assertEquals(List.of("COMPLETED", "COMPLETED"), field(done, "status"));
        // Each file becomes a document named after it directly under the target, and createdDocId
        // records that document's id.
        DocumentModel created = session.getDocument(new PathRef(target(done) + "/a.txt"));
        assertEquals(field(done, "createdDocId").get(0), created.getId());
        assertEquals("a.txt", created.getTitle());
        assertEquals("a.txt", created.getPropertyValue("file:content/name"));
    }

    @Test
    public void aFileMissingFromTheBucketFailsTheTransferUntilRetried() throws Exception {
        Path local = Files.createTempDirectory("local");
        // b.txt is never written, so it is listed in the transfer but absent from the node
        // storage.
        Path missing = local.resolve("b.txt");
        Transfer transfer = startedTransfer(false, file(local, "a.txt"), missing);
        Transfer failed = run(() -> service.completeTransfer(transfer), transfer);
        assertEquals("failed", failed.getLifecycleState());
        assertEquals(List.of("COMPLETED", "ERROR"), field(failed, "status"));
        // The error message of b.txt names its node path "<transfer id>/b.txt".
        assertTrue(((String) field(failed, "messages").get(1)).contains(failed.getId() + "/b.txt"));

        // Writing b.txt straight into the node storage at the path the upload would have used
        // makes it available for the retry.
        file(TestPlatform.storage, failed.getId() + "/b.txt");
        Transfer retried = run(() -> service.retryTransfer(failed), failed);
        assertEquals("completed", retried.getLifecycleState());
        assertEquals(List.of("COMPLETED", "COMPLETED"), field(retried, "status"));
        // a.txt, already imported, is not imported again
        assertEquals(field(failed, "createdDocId").get(0), field(retried, "createdDocId").get(0));
        assertTrue(session.exists(new PathRef(target(retried) + "/b.txt")));
    }

    /** A folder photos with photos/y.jpg, photos/2020/x.jpg and the empty folder photos/empty. */
    protected Transfer folderTransfer() throws Exception {
        Path local = Files.createTempDirectory("local");
        file(local, "photos/y.jpg");
        file(local, "photos/2020/x.jpg");
        Files.createDirectories(local.resolve("photos/empty"));
        // Only the top folder is listed, so the transfer has a single definition for the whole
        // tree.
        return startedTransfer(false, local.resolve("photos"));
    }

    @Test
    public void folderUploadRebuildsTheFoldersFromTheNodeListing() throws Exception {
        Transfer transfer = folderTransfer();
        Transfer done = run(() -> service.completeTransfer(transfer), transfer);
        assertEquals("completed", done.getLifecycleState());
        // One status for the whole folder, even though it holds two files and a subfolder.
        assertEquals(List.of("COMPLETED"), field(done, "status"));
        String photos = target(done) + "/photos";
        assertTrue(session.exists(new PathRef(photos + "/y.jpg")));
        assertTrue(session.exists(new PathRef(photos + "/2020/x.jpg")));
        // With the property unset, the empty folder from the node listing is created as a Folder
        // document.
        assertEquals("Folder", session.getDocument(new PathRef(photos + "/empty")).getType());
    }

    @Test
    public void folderUploadRebuildsTheFoldersFromTheFilePaths() throws Exception {
        // With the property set to "false", folders are rebuilt only from the paths of the
        // imported files, so photos/empty, which holds no file, is not created.
        Framework.getProperties().put(AsperaService.ENABLE_CREATION_EMPTY_FOLDERS_PROPERTY_NAME, "false");
        Transfer transfer = folderTransfer();
        Transfer done = run(() -> service.completeTransfer(transfer), transfer);
        assertEquals("completed", done.getLifecycleState());
        String photos = target(done) + "/photos";
        assertTrue(session.exists(new PathRef(photos + "/y.jpg")));
        assertTrue(session.exists(new PathRef(photos + "/2020/x.jpg")));
        assertFalse(session.exists(new PathRef(photos + "/empty")));
    }

    @Test
    public void aFolderWithNoFileToImportGivesNoFileFromThePaths() throws Exception {
        Framework.getProperties().put(AsperaService.ENABLE_CREATION_EMPTY_FOLDERS_PROPERTY_NAME, "false");
        Path local = Files.createTempDirectory("local");
        Files.createDirectories(local.resolve("photos/empty"));
        Transfer transfer = startedTransfer(false, local.resolve("photos"), file(local, "a.txt"));
        // Deleting a.txt from the transfer and the node leaves the node with only the empty
        // subfolder, and no file under the listed folder.
        nodeService.delete(session, transfer.getId(), List.of("a.txt"));
        // For the folder with nothing to import, the list of file infos for "complete" is empty.
        assertEquals(List.of(), transfer.reload().getFileInfoListForFolder(nodeService.getAsperaTransfer(transfer.getId()), "complete"));
    }

    @Test
    public void aFailedFileInAFolderIsKeptAndRetried() throws Exception {
        Transfer transfer = folderTransfer();
        // Renaming x.jpg inside the node storage makes it missing at completion, while keeping it
        // so it can be put back before the retry.
        Path x = TestPlatform.storage.resolve(transfer.getId() + "/photos/2020/x.jpg");
        Files.move(x, x.resolveSibling("x.keep"));
        Transfer failed = run(() -> service.completeTransfer(transfer), transfer);
        assertEquals("failed", failed.getLifecycleState());
        // One failed file marks the single folder definition as ERROR, and failedFileInfos names
        // that file alone.
        assertEquals(List.of("ERROR"), field(failed, "status"));
        List<String> failedFiles = (List<String>) field(failed, "failedFileInfos").get(0);
        assertEquals(1, failedFiles.size());
        assertTrue(failedFiles.get(0).contains("/photos/2020/x.jpg"));

        Files.move(x.resolveSibling("x.keep"), x);
        Transfer retried = run(() -> service.retryTransfer(failed), failed);
        assertEquals("completed", retried.getLifecycleState());
        assertEquals(List.of("COMPLETED"), field(retried, "status"));
        // After a successful retry the folder's failedFileInfos is an empty list, so the
        // definitions hold one empty list.
        assertEquals(List.of(List.of()), field(retried, "failedFileInfos"));
        assertTrue(session.exists(new PathRef(target(retried) + "/photos/2020/x.jpg")));
    }

    @Test
    public void syncCompletesAnAutoCompletedTransferAndLeavesUnsentFilesUploading() throws Exception {
        Path local = Files.createTempDirectory("local");
        Transfer sent = startedTransfer(true, file(local, "a.txt"));
        // The first transfer's session is closed before startedTransfer opens another one in the
        // same field.
        session.close();
        // never-sent.txt does not exist, so this transfer is started with nothing sent to the
        // node.
        Transfer unsent = startedTransfer(true, local.resolve("never-sent.txt"));
        // This event starts the scheduled check of transfers; awaitWorks waits for the works it
        // queues.
        Framework.getService(EventService.class).fireEvent("asperaCheckTransfers");
        TestPlatform.awaitWorks();

        Transfer done = sent.reload();
        assertEquals("completed", done.getLifecycleState());
        assertEquals(List.of("COMPLETED"), field(done, "status"));
        // ca:syncing is false once the sync of this transfer has finished.
        assertFalse((Boolean) done.getDocument().getPropertyValue("ca:syncing"));
        Transfer waiting = unsent.reload();
        assertEquals("started", waiting.getLifecycleState());
        // The transfer with nothing on the node stays started, and its file stays UPLOADING.
        assertEquals(List.of("UPLOADING"), field(waiting, "status"));
    }

}
