/*
 * Tests the Transfer adapter on transfer documents made by AsperaService, each test opening a
 * session as tr-user through TestPlatform.session, which also starts the platform. newTransfer
 * builds a transfer with two files and one folder, saves it and reloads it, so each test reads
 * stored values. The tests cover the entries that file definitions create, how node statuses are
 * copied onto them, the FileInfo lists taken from them, folder lookup by file path, and lifecycle
 * transitions.
 */
package com.renterio.aspera.connector.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renterio.aspera.connector.TestPlatform;
import com.renterio.aspera.connector.api.AsperaTransfer;
import com.renterio.aspera.connector.api.FileInfo;
import com.renterio.aspera.connector.api.entities.AsperaTransferEntity;
import com.renterio.aspera.connector.service.AsperaService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.runtime.api.Framework;

public class TransferTest {

    /** A new transfer holding a.txt, b.txt and the folder photos. */
    protected static Transfer newTransfer(CloseableCoreSession session) {
        // The service creates the document and the adapter wraps it; false is passed through
        // unchanged to createTransferDocument.
        Transfer transfer = Framework.getService(AsperaService.class)
                                     .createTransferDocument(session, false)
                                     .getAdapter(Transfer.class);
        // Arguments are filename, size, kind and MIME type, with the last left null; the folder
        // gets size 0.
        transfer.addFileDefinition("a.txt", 3, "file", "text/plain", null);
        transfer.addFileDefinition("b.txt", 5, "file", "text/plain", null);
        transfer.addFileDefinition("photos", 0, "folder", "inode/directory", null);
        transfer.save();
        // Reloading returns an adapter on the saved document, so the assertions do not read
        // unsaved in-memory values.
        return transfer.reload();
    }

    /**
     * Statuses come back in the order the entries were added.
     */
    protected static List<String> statuses(Transfer transfer) {
        return transfer.getFilesDefinition().stream().map(f -> (String) f.get("status")).collect(Collectors.toList());
    }

    @Test
    public void addFileDefinitionAppendsAnUploadingEntry() {
        try (CloseableCoreSession session = TestPlatform.session("tr-user")) {
            Transfer transfer = newTransfer(session);
            assertEquals(List.of("a.txt", "b.txt", "photos"), transfer.getFilesDefinitionProp()
                                                                      .stream()
                                                                      .map(f -> f.get("filename"))
                                                                      .collect(Collectors.toList()));
            // Every new entry starts as UPLOADING, the folder included.
            assertEquals(List.of("UPLOADING", "UPLOADING", "UPLOADING"), statuses(transfer));
            // The size is stored as a long, so it compares equal to 3L and not to the int 3.
            assertEquals(3L, transfer.getFileDefinition(0).get("size"));
            // The bucket name is the transfer id joined to the filename with a slash.
            assertEquals(transfer.getId() + "/photos", transfer.getFilesDefinition().get(2).get("bucket_filename"));
            // Only entries of kind folder are listed here.
            assertEquals(List.of("photos"), transfer.getFolders());
        }
    }

    @Test
    public void updateCopiesOnlyTerminalStatusesAndCompletesFoldersWithTheTransfer() {
        try (CloseableCoreSession session = TestPlatform.session("tr-user")) {
            Transfer transfer = newTransfer(session);
            String id = transfer.getId();
            // The node reports the transfer as RUNNING, with a.txt completed and b.txt still
            // running.
            AsperaTransfer running = new AsperaTransfer(id, Transfer.STATUS.RUNNING,
                    new ArrayList<>(List.of(new AsperaTransferEntity.AsperaFile("/" + id + "/a.txt", "completed"),
                            new AsperaTransferEntity.AsperaFile("/" + id + "/b.txt", "running"))), null);
            transfer.update(running);
            // Only the terminal status is copied: a.txt becomes COMPLETED, while b.txt and the
            // folder stay UPLOADING.
            assertEquals(List.of("COMPLETED", "UPLOADING", "UPLOADING"), statuses(transfer));
            running.getFiles().get(1).setStatus("error");
            // Once b.txt errors and the node transfer is completed, b.txt becomes ERROR and the
            // folder is completed together with the transfer.
            running.toCompleted();
            transfer.update(running);
            assertEquals(List.of("COMPLETED", "ERROR", "COMPLETED"), statuses(transfer));
            // One error makes hasNoError false, yet every entry has a terminal status, so all
            // files count as uploaded.
            assertFalse(transfer.hasNoError());
            assertTrue(transfer.areAllTransferFilesUploaded());
        }
    }

    @Test
    public void fileInfoListsTakeTheFilesToCompleteOrToRetry() {
        try (CloseableCoreSession session = TestPlatform.session("tr-user")) {
            Transfer transfer = newTransfer(session);
            // Index 1 is b.txt, which marks it as failed.
            transfer.addError(1, "missing");
            // The complete list holds only the file entries, with paths of the form
            // /<id>/<filename>, their sizes and the target document as parent.
            List<FileInfo> complete = transfer.getFileInfoList("complete");
            assertEquals(List.of("/" + transfer.getId() + "/a.txt", "/" + transfer.getId() + "/b.txt"),
                    complete.stream().map(FileInfo::getPath).collect(Collectors.toList()));
            assertEquals(3, complete.get(0).getSize());
            assertEquals(transfer.getTargetDocRef(), complete.get(0).getParent());
            // The retry list keeps only the errored b.txt, and an unknown list name gives an empty
            // list.
            List<FileInfo> retry = transfer.getFileInfoList("retry");
            assertEquals(List.of("b.txt"), retry.stream().map(FileInfo::getName).collect(Collectors.toList()));
            assertTrue(transfer.getFileInfoList("other").isEmpty());
        }
    }

    @Test
    public void getFolderByMatchesTheTopFolderOfAFilePath() {
        try (CloseableCoreSession session = TestPlatform.session("tr-user")) {
            Transfer transfer = newTransfer(session);
            String id = transfer.getId();
            // The segment after /<id>/ picks the folder: photos matches, another folder or another
            // transfer id gives nothing.
            assertEquals("photos", transfer.getFolderBy("/" + id + "/photos/2020/x.jpg").get().get("filename"));
            assertFalse(transfer.getFolderBy("/" + id + "/other/x.jpg").isPresent());
            assertFalse(transfer.getFolderBy("/other/photos/x.jpg").isPresent());
        }
    }

    @Test
    public void stateChangesFollowTheLifeCycle() {
        try (CloseableCoreSession session = TestPlatform.session("tr-user")) {
            Transfer transfer = newTransfer(session);
            // A draft cannot sync; after toStarted it can.
            assertFalse(transfer.canSync());
            transfer = transfer.toStarted();
            assertTrue(transfer.canSync());
            // Repeating toPending or toFailed is tolerated, and each call returns the adapter to
            // use next.
            transfer = transfer.toPending().toPending();
            assertTrue(transfer.isPending());
            transfer = transfer.toFailed().toFailed();
            // The document's own lifecycle state is read back from the session, confirming the
            // transition was stored.
            assertEquals("failed", session.getDocument(transfer.getRef()).getCurrentLifeCycleState());
            // A failed transfer can still move to completed.
            assertTrue(transfer.toCompleted().isCompleted());
        }
    }
}
