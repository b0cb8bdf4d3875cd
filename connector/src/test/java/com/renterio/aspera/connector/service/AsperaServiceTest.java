/*
 * Checks how AsperaService creates, updates and reuses Transfer documents for users whose sessions
 * come from TestPlatform. A new transfer is a draft in the creator's personal workspace, readable
 * only by that user, and upload by default. A transfer is reused only while it is draft or
 * started, the newest first. The reuse test runs as its own user, svc-carol, so transfers made by
 * the other tests cannot be picked.
 */
package com.renterio.aspera.connector.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renterio.aspera.connector.TestPlatform;
import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.entities.AsperaCreateTransferRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.runtime.api.Framework;

public class AsperaServiceTest {

    /**
     * Set once in start() and shared by every test.
     */
    protected static AsperaService service;

    @BeforeAll
    public static void start() {
        // The platform must be started before Framework.getService can return the service.
        TestPlatform.start();
        service = Framework.getService(AsperaService.class);
    }

    @Test
    public void createTransferTargetsThePersonalWorkspaceAndGrantsItsCreator() {
        // A second user's session is opened to check that the new transfer is hidden from anyone
        // but its creator.
        try (CloseableCoreSession session = TestPlatform.session("svc-alice");
                CloseableCoreSession other = TestPlatform.session("svc-bob")) {
            // The true passed to the request turns on auto completion, which is checked below.
            DocumentModel doc = service.createTransferDocument(session, new AsperaCreateTransferRequest(true));
            Transfer transfer = doc.getAdapter(Transfer.class);
            assertEquals("draft", transfer.getLifecycleState());
            // With no title given, the title is the user name followed by " Import", and the
            // target is that user's folder under /UserWorkspaces.
            assertEquals("svc-alice Import", transfer.getTitle());
            assertEquals("svc-alice", transfer.getCreator());
            assertEquals("/UserWorkspaces/svc-alice", transfer.getTargetDoc().getPathAsString());
            assertTrue(transfer.hasAutoCompletion());
            assertEquals(Transfer.TYPE.UPLOAD, transfer.getType());
            assertTrue(session.hasPermission(doc.getRef(), "ReadWrite"));
            // The creator gets ReadWrite, while svc-bob cannot even read the document.
            assertFalse(other.hasPermission(doc.getRef(), "Read"));
        }
    }

    @Test
    public void createTransferKeepsTheGivenTargetAndType() {
        try (CloseableCoreSession session = TestPlatform.session("svc-alice")) {
            // A throwaway transfer is created only to learn the id of the user's workspace, which
            // is its default target.
            String folderId = service.createTransferDocument(session, false)
                                     .getAdapter(Transfer.class)
                                     .getTargetDoc()
                                     .getId();
            AsperaCreateTransferRequest request = new AsperaCreateTransferRequest();
            request.setTargetDocId(folderId);
            // The type is given as the string "Download" and comes back as TYPE.DOWNLOAD; the
            // no-argument request leaves auto completion off.
            request.setType("Download");
            Transfer transfer = service.createTransferDocument(session, request).getAdapter(Transfer.class);
            // The target ref printed as a string equals the given id, so the target is kept by id
            // as passed.
            assertEquals(folderId, transfer.getTargetDocRef().toString());
            assertEquals(Transfer.TYPE.DOWNLOAD, transfer.getType());
            assertFalse(transfer.hasAutoCompletion());
        }
    }

    @Test
    public void updateTransferChangesItsAutoCompletion() {
        try (CloseableCoreSession session = TestPlatform.session("svc-alice")) {
            DocumentModel doc = service.createTransferDocument(session, false);
            // Both the returned model and a fresh read from the session show the flag, so the
            // update is saved and not only set on the returned copy.
            DocumentModel updated = service.updateTransferDocument(session, doc.getId(), true);
            assertTrue(updated.getAdapter(Transfer.class).hasAutoCompletion());
            assertTrue(session.getDocument(doc.getRef()).getAdapter(Transfer.class).hasAutoCompletion());
        }
    }

    @Test
    public void getOrCreateReusesTheNewestDraftOrStartedTransfer() throws InterruptedException {
        try (CloseableCoreSession session = TestPlatform.session("svc-carol")) {
            DocumentModel first = service.getOrCreateTransferDocument(session);
            // The 5 ms pause gives the second transfer a later creation time than the first, so it
            // counts as the newest.
            Thread.sleep(5);
            DocumentModel second = service.createTransferDocument(session, false);
            second.getAdapter(Transfer.class).toStarted();
            // The started transfer is newer than the draft, so it is the one returned.
            assertEquals(second.getId(), service.getOrCreateTransferDocument(session).getId());
            second.getAdapter(Transfer.class).toCompleted();
            // Once completed, the second transfer is no longer eligible, so the older draft is
            // returned.
            assertEquals(first.getId(), service.getOrCreateTransferDocument(session).getId());
            first.getAdapter(Transfer.class).toFailed();
            // With one transfer failed and the other completed, none is eligible, so a new one is
            // created; the true argument turns on its auto completion.
            DocumentModel created = service.getOrCreateTransferDocument(session, true);
            assertNotEquals(first.getId(), created.getId());
            assertNotEquals(second.getId(), created.getId());
            assertTrue(created.getAdapter(Transfer.class).hasAutoCompletion());
        }
    }
}
