/*
 * Manages a user's Transfer documents and turns them into asynchronous completion jobs. It finds
 * the newest draft or started Transfer for the current user, or creates one, and can update its
 * auto-completion flag. For uploaded folder trees, it builds the matching folder documents.
 * completeTransfer and retryTransfer follow the same order: check the lifecycle state, move the
 * Transfer to pending and save it, commit, obtain a fresh batch key, start a new transaction, then
 * schedule one AsperaCompleteWork per FileInfo. When there are no files, the Transfer is marked
 * completed at once and the fresh batch is cleaned. Creation and the flag update run inside
 * UnrestrictedSessionRunner blocks, and the result is then re-read through the caller's session.
 */
package com.renterio.aspera.connector.service;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.AsperaTransfer;
import com.renterio.aspera.connector.api.FileInfo;
import com.renterio.aspera.connector.api.entities.AsperaCreateTransferRequest;
import com.renterio.aspera.connector.helpers.FolderUploadHelper;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchHandler;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchManager;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentNotFoundException;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.UnrestrictedSessionRunner;
import org.renterio.ecm.core.query.sql.NXQL;
import org.renterio.ecm.core.work.api.WorkManager;
import org.renterio.ecm.platform.userworkspace.api.UserWorkspaceService;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

public class AsperaServiceImpl implements AsperaService {

    private static final Logger log = LogManager.getLogger(AsperaServiceImpl.class);

    @Override
    public DocumentModel getOrCreateTransferDocument(CoreSession userSession, boolean autoComplete) {
        // The user name is escaped with NXQL.escapeStringInner because it is spliced between
        // single quotes in the query.
        String userName = userSession.getPrincipal().getName();
        // Produces the literal list ('draft','started'), so only Transfers in one of those two
        // lifecycle states can be reused.
        String userStates = String.format("('%s','%s')", "draft", "started");
        String query = String.format(
                "SELECT * FROM Transfer WHERE dc:creator = '%s' AND ecm:currentLifeCycleState IN %s AND ecm:isVersion = 0 ORDER BY dc:created DESC",
                NXQL.escapeStringInner(userName), userStates);
        // Ordering by dc:created DESC with a limit of 1 means at most one row comes back, the
        // newest match. Versions are excluded by ecm:isVersion = 0, so a versioned copy is never
        // returned.
        Optional<DocumentModel> transfer = userSession.query(query, 1).stream().findAny();
        if (transfer.isPresent()) {
            log.debug("Transfer document {} exists", transfer.get().getTitle());
            return transfer.get();
        } else {
            // No reusable Transfer exists, so this delegates to the createTransferDocument
            // overload that takes the auto-completion flag.
            return createTransferDocument(userSession, autoComplete);
        }
    }

    @Override
    public DocumentModel createTransferDocument(final CoreSession session,
            final AsperaCreateTransferRequest createTransferRequest) {
        // The caller's name is read up front. It is used as the title prefix, the creator and the
        // user granted Everything.
        final String userName = session.getPrincipal().getName();

        // A one-element array lets the anonymous runner hand the created Transfer back, since
        // captured locals must be effectively final.
        final Transfer[] newTransfer = new Transfer[1];
        new UnrestrictedSessionRunner(session) {
            @Override
            public void run() {
                newTransfer[0] = session.createDocumentModel("Transfer").getAdapter(
                        Transfer.class);

                // For example, user "user1" gets the title "user1 Import".
                newTransfer[0].setTitle(String.format("%s Import", userName));
                newTransfer[0].setAutoCompletion(createTransferRequest.hasAutoCompletion());

                String targetDocId = createTransferRequest.getTargetDocId();
                // A null or empty target id falls back to the user's personal workspace, so every
                // Transfer has a target document.
                if (StringUtils.isEmpty(targetDocId)) {
                    UserWorkspaceService uws = Framework.getService(UserWorkspaceService.class);
                    DocumentModel userWs = uws.getUserPersonalWorkspace(userName, session.getRootDocument());
                    targetDocId = userWs.getId();
                }
                newTransfer[0].setTargetDoc(targetDocId);
                newTransfer[0].setType(createTransferRequest.getType());

                newTransfer[0].setSyncing(false);

                newTransfer[0].setCreator(userName);
                // The adapter returned by create() replaces the unsaved one. grantRight and the
                // later getDocument().getRef() therefore act on the stored document.
                newTransfer[0] = newTransfer[0].create();
                newTransfer[0].grantRight(userName, "Everything");

                log.debug("Transfer document has been created for user {}", userName);
            }
        }.runUnrestricted();
        // Re-read through the caller's session so the returned model reflects the caller's access,
        // which now includes the Everything grant.
        return session.getDocument(newTransfer[0].getDocument().getRef());
    }

    @Override
    public DocumentModel updateTransferDocument(CoreSession session, String docId, boolean autoComplete) {

        new UnrestrictedSessionRunner(session) {
            @Override
            public void run() {
                // The document is loaded and saved with unrestricted rights. A missing id fails
                // here, before the re-read at the end.
                DocumentModel document = session.getDocument(new IdRef(docId));
                Transfer transfer = document.getAdapter(Transfer.class);
                transfer.setAutoCompletion(autoComplete);
                transfer.save();
            }
        }.runUnrestricted();
        // Re-fetched through the caller's session after the unrestricted save, so the returned
        // model carries the new flag.
        return session.getDocument(new IdRef(docId));
    }

    @Override
    public Transfer completeTransfer(Transfer transfer) {
        // Pending or completed Transfers are returned unchanged, so a repeated call does not
        // schedule a second round of Works.
        if (!hasToBeCompleted(transfer)) {
            return transfer;
        }
        boolean hasFoldersUploaded = transfer.hasFoldersUploaded();
        transfer = toPending(transfer);

        // commits the transaction before scheduling the Works
        TransactionHelper.commitOrRollbackTransaction();

        AsperaTransfer asperaTransfer = null;
        // Only folder uploads need the Aspera node's transfer record. Otherwise asperaTransfer
        // stays null and getFileInfoList does not use it.
        if (hasFoldersUploaded) {
            AsperaNodeService asperaNodeService = Framework.getService(AsperaNodeService.class);
            asperaTransfer = asperaNodeService.getAsperaTransfer(transfer.getId());
        }

        // Every Work scheduled for this run shares this newly created batch key.
        String batchKey = getBatchKey(transfer);

        // starts a new transaction for the Works
        TransactionHelper.startTransaction();
        completeTransfer(transfer, batchKey, asperaTransfer, hasFoldersUploaded);
        return transfer;
    }

    @Override
    public Transfer retryTransfer(Transfer transfer) {
        if (!hasToBeCompleted(transfer)) {
            return transfer;
        }
        boolean hasFoldersUploaded = transfer.hasFoldersUploaded();
        transfer = toPending(transfer);

        // commits the transaction before scheduling the Works
        TransactionHelper.commitOrRollbackTransaction();

        String batchKey = getBatchKey(transfer);

        // starts a new transaction for the Works
        TransactionHelper.startTransaction();
        // Unlike completion, the retry path never fetches an AsperaTransfer from the node.
        retryTransfer(transfer, batchKey, hasFoldersUploaded);
        return transfer;
    }

    @Override
    public Map<String, DocumentModel> createFolders(CoreSession session, Transfer transfer, Boolean overwrite) {
        log.debug("Start creating Aspera's folders for transfer id {}", transfer.getId());
        // Folders are only built for Transfers not yet completed. A completed one is rejected
        // before any document is created.
        if (transfer.isCompleted()) {
            throw new IllegalArgumentException("Cannot create folders for a completed transfer, id " + transfer.getId());
        }

        FolderUploadHelper.TreeNode root = FolderUploadHelper.getFoldersRoot(transfer);
        LinkedList<FolderUploadHelper.TreeNode> nodes = new LinkedList<>(root.getChildren());
        Map<String, DocumentModel> documentModelByPath = new HashMap<>();
        // Seeds the map so that nodes whose parent path equals the Transfer's path attach to the
        // target document.
        documentModelByPath.put(transfer.getPath(), transfer.getTargetDoc());

        // Breadth-first walk: nodes are taken from the head and their children appended to the
        // tail, so a parent is created and mapped before any of its children. Example: a tree a
        // then b inside a gives the queue [a], then [b]; a is created under the target, then b
        // under a.
        while (!nodes.isEmpty()) {
            FolderUploadHelper.TreeNode node = nodes.poll();
            nodes.addAll(node.getChildren());
            DocumentModel parent = documentModelByPath.get(node.getParent().getPath());
            // A parent path that is missing from the map aborts the whole walk with
            // DocumentNotFoundException.
            if (parent == null) {
                log.error("No parent found for path {}", node.getPath());
                throw new DocumentNotFoundException("No parent found for path " + node.getPath());
            }
            // A fresh OperationContext is opened and closed for each folder. Any
            // OperationException is rethrown unchecked, which stops the remaining folders.
            try (OperationContext operationContext = new OperationContext(session)) {
                // A null overwrite fails here, when it is unboxed into createFolder's boolean
                // parameter.
                DocumentModel documentModel = createFolder(operationContext, parent, node.getName(), overwrite);
                documentModelByPath.put(node.getPath(), documentModel);
            } catch (OperationException e) {
                throw new RenterioException(e);
            }
        }
        log.debug("End creating Aspera's folders for transfer id {}, {} folders created", transfer.getId(),
                documentModelByPath.size());

        // One save covers all the folders. The returned map goes from each node path, plus the
        // seeded Transfer path, to its document.
        session.save();
        return documentModelByPath;
    }

    /**
     * Creates the folder
     */
    protected DocumentModel createFolder(OperationContext operationContext, DocumentModel parent, String name,
            boolean overwrite) throws OperationException {
        // The parent is the operation's input, so FileManager.CreateFolder creates the folder
        // titled name beneath it. The overwrite flag is passed through unchanged.
        operationContext.setInput(parent);
        Map<String, Serializable> params = new HashMap<>();
        params.put("title", name);
        params.put("overwrite", overwrite);
        return (DocumentModel) Framework.getService(AutomationService.class)
                                        .run(operationContext, "FileManager.CreateFolder", params);
    }

    /**
     * Completes asynchronously the transfer by scheduling a Work per file.
     */
    protected void completeTransfer(Transfer transfer, String batchKey, AsperaTransfer asperaTransfer,
            boolean hasFoldersUploaded) {
        String principal;
        // With auto-completion the Works run as the Transfer's creator. Otherwise they run as the
        // user of the session the Transfer document is bound to.
        if (transfer.hasAutoCompletion()) {
            principal = transfer.getCreator();
        } else {
            principal = transfer.getDocument().getCoreSession().getPrincipal().getName();
        }
        String repositoryName = transfer.getDocument().getRepositoryName();

        // The "complete" mode is passed through to the Transfer's file listing. For folder
        // uploads, the listing is built from the AsperaTransfer fetched earlier.
        List<FileInfo> fileInfoList = getFileInfoList(transfer, asperaTransfer, hasFoldersUploaded,
                "complete");

        int size = fileInfoList.size();
        WorkManager workManager = Framework.getService(WorkManager.class);

        log.info("Start Completing Transfer={}, id={}, {} files. At {}", transfer.getTitle(), transfer.getId(), size,
                Instant.now());

        // Only the Work at index size - 1 gets the last flag. For example, with 3 files the flags
        // are false, false, true.
        for (int i = 0; i < size; i++) {
            FileInfo fileInfo = fileInfoList.get(i);
            AsperaCompleteWork work = new AsperaCompleteWork(batchKey, transfer.getId(),
                    transfer.getOperationIdExecution(), repositoryName, fileInfo, (i == (size - 1)));
            log.debug("Scheduling work to complete creation of file {} for transfer {}", fileInfo, transfer.getId());
            // Each Work records the chosen principal as its originating user.
            work.setOriginatingUsername(principal);
            workManager.schedule(work, true);
        }
        // if there's no file to create, the transfer is complete
        if (fileInfoList.isEmpty()) {
            log.info("Transfer {}, id {} has no uploaded files. It will completed", transfer.getTitle(),
                    transfer.getId());
            // toCompleted returns a new Transfer, which must be reassigned before save so the
            // completed state is stored.
            transfer = transfer.toCompleted();
            transfer.save();

            // Clean the batch as no Work was scheduled
            try {
                // A failed clean is only logged. The Transfer has already been saved as completed
                // and stays so.
                Framework.getService(BatchManager.class).clean(batchKey);
            } catch (Exception e) {
                log.warn("Unable to clean the batch of key {} for transfer {}. Transfer will be completed", batchKey,
                        transfer.getId(), e);
            }
        }
    }

    /**
     * Retries asynchronously the transfer by scheduling a Work per file to retry.
     */
    private void retryTransfer(Transfer transfer, String batchKey, boolean hasFoldersUploaded) {
        // Same principal choice as in completeTransfer, through the shared helper.
        String principal = getPrincipalNameFromTransfer(transfer);
        String repositoryName = transfer.getDocument().getRepositoryName();

        // The "retry" mode asks the Transfer for its failed files. A null AsperaTransfer is passed
        // even for folder uploads.
        List<FileInfo> failedFileInfoList = getFileInfoList(transfer, null, hasFoldersUploaded,
                "retry");

        int size = failedFileInfoList.size();
        WorkManager workManager = Framework.getService(WorkManager.class);

        log.info("Start Completing Transfer={}, id={}, {} files. At {}", transfer.getTitle(), transfer.getId(), size,
                Instant.now());

        for (int i = 0; i < size; i++) {
            FileInfo fileInfo = failedFileInfoList.get(i);
            // As in completion, only the final Work gets the last flag.
            AsperaCompleteWork work = new AsperaCompleteWork(batchKey, transfer.getId(),
                    transfer.getOperationIdExecution(), repositoryName, fileInfo, (i == (size - 1)));
            log.debug("Scheduling work to complete creation of file {} for transfer {}", fileInfo, transfer.getId());
            work.setOriginatingUsername(principal);
            workManager.schedule(work, true);
        }
        // if there's no file to create, the transfer is complete
        if (failedFileInfoList.isEmpty()) {
            log.info("Transfer {}, id {} has no uploaded files. It will completed", transfer.getTitle(),
                    transfer.getId());
            // With no failed files, the retry ends with the Transfer completed and saved, and its
            // fresh batch cleaned.
            transfer = transfer.toCompleted();
            transfer.save();

            // Clean the batch as no Work was scheduled
            try {
                Framework.getService(BatchManager.class).clean(batchKey);
            } catch (Exception e) {
                log.warn("Unable to clean the batch of key {} for transfer {}. Transfer will be completed", batchKey,
                        transfer.getId(), e);
            }
        }
    }

    /**
     * Returns the creator when auto-completion is on, else the name of the principal of the
     * document's session.
     */
    private String getPrincipalNameFromTransfer(Transfer transfer) {
        if (transfer.hasAutoCompletion()) {
            return transfer.getCreator();
        } else {
            return transfer.getDocument().getCoreSession().getPrincipal().getName();
        }
    }

    /**
     * Returns the Transfer produced by toPending after saving it. Callers must use the returned
     * value, not the one they passed in.
     */
    protected Transfer toPending(Transfer transfer) {
        transfer = transfer.toPending();
        transfer.save();
        return transfer;
    }

    /**
     * Only the pending and completed states block processing. Any other lifecycle state, such as
     * draft or started, passes.
     */
    protected boolean hasToBeCompleted(Transfer transfer) {
        if (transfer.isPending() || transfer.isCompleted()) {
            log.debug("Transfer {} already in state={}. It will not be processed", transfer.getTitle(),
                    transfer.getLifecycleState());
            return false;
        }
        return true;
    }

    /**
     * Looks up the batch handler named by the Transfer and opens a new batch with a null id. Each
     * call yields a different batch key.
     */
    protected String getBatchKey(Transfer transfer) {
        BatchManager batchManager = Framework.getService(BatchManager.class);
        BatchHandler batchHandler = batchManager.getHandler(transfer.getBatchHandler());
        return batchHandler.newBatch(null).getKey();
    }

    /**
     * Without folders, only the mode is used. With folders, the listing also receives
     * asperaTransfer, which may be null on the retry path.
     */
    protected List<FileInfo> getFileInfoList(Transfer transfer, AsperaTransfer asperaTransfer,
            boolean hasFoldersUploaded, String workCompletionMode) {
        if (!hasFoldersUploaded) {
            return transfer.getFileInfoList(workCompletionMode);
        }
        return transfer.getFileInfoListForFolder(asperaTransfer, workCompletionMode);
    }
}
