/*
 * Background work run once per uploaded file of a transfer. It completes the file's upload in its
 * batch handler and runs the configured operation with the file's parent as the current document.
 * It then copies the transfer's metadata and the file's bulk-edit properties onto the resulting
 * document, saves it, and marks the file completed. Any failure is recorded as an error on the
 * transfer rather than rethrown. Works of one transfer share the transfer id as partition key and
 * join a group, and the group's completion moves the transfer to completed or failed and cleans
 * the batch.
 */
package com.renterio.aspera.connector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.FileInfo;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchHandler;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchManager;
import org.renterio.ecm.automation.server.jaxrs.batch.handler.BatchFileInfo;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.work.AbstractWork;
import org.renterio.ecm.core.work.api.Work;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * Executes an operation on the provided file, and marks the file as completed on its transfer. Once all files are
 * processed, it completes the transfer and cleans its batch.
 */
public class AsperaCompleteWork extends AbstractWork {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(AsperaCompleteWork.class);
    /**
     * 24 * 60 * 60 = 86400, the timeout passed to the transaction in which the operation runs.
     */
    private static final int TRANSACTION_TIMEOUT = 24 * 60 * 60;
    protected static final String CATEGORY_ASPERA_COMPLETION = "asperaCompletion";

    protected static final String TITLE_ASPERA_COMPLETION = "Aspera Completion";

    /**
     * Key of the upload batch in BatchManager, used for the handler lookup, completeUpload,
     * execute and the final clean.
     */
    protected final String batchKey;
    protected final String transferId;
    protected final String operationId;
    protected final boolean lastFile;
    protected final FileInfo fileInfo;

    public AsperaCompleteWork(String batchKey, String transferId, String operationId, String repositoryName,
            FileInfo fileInfo,
            boolean lastFile) {
        // For transfer "t1" and path "/a/b.mov" the prefix is "transfer:t1:file:/a/b.mov:".
        super(computeIdPrefix(transferId, fileInfo));
        this.batchKey = batchKey;
        this.transferId = transferId;
        this.operationId = operationId;
        this.fileInfo = fileInfo;
        this.lastFile = lastFile;
        this.repositoryName = repositoryName;
    }

    protected static String computeIdPrefix(String transferId, FileInfo fileInfo) {
        return String.format("transfer:%s:file:%s:", transferId, fileInfo.getPath());
    }

    @Override public void work() {
        setProgress(Work.Progress.PROGRESS_INDETERMINATE);
        log.info("Aspera completion Work started with transferid : {} & fileName {}", transferId, fileInfo.getName());
        Instant startInstant = Instant.now();
        openUserSession();
        // Loaded before the try block so that the catch and finally blocks can record errors on it
        // and save it.
        Transfer transfer = session.getDocument(new IdRef(transferId)).getAdapter(Transfer.class);
        try {
            // commit the current transaction before starting a new one
            TransactionHelper.commitOrRollbackTransaction();
            // execute the operation creating the document and attaching the file to it
            TransactionHelper.startTransaction(TRANSACTION_TIMEOUT);
            // Times only the batch step and the operation, not the metadata copy that follows.
            Instant docFileImportInstant = Instant.now();
            Object docFile = bmExecute();
            log.debug("BatchManager execution Completed. File {} added to document in {} ms", fileInfo.getName(),
                    Duration.between(docFileImportInstant, Instant.now()).toMillis());
            // Any other result is thrown and lands in the catch below, where it is recorded as a
            // file error.
            if (docFile instanceof DocumentModel) {
                // Common metadata is copied first, so a bulk-edit property with the same name
                // overwrites it.
                fillTransferCommonMetadata(transfer, (DocumentModel) docFile);
                fillBulkEditionMetadata(transfer, (DocumentModel) docFile);
                DocumentModel doc = session.saveDocument((DocumentModel) docFile);
                // Receives the saved document returned by saveDocument, not the unsaved operation
                // result.
                transfer.markFileCompleted(fileInfo, doc);
                if (fileInfo.isUnderFolder()) {
                    transfer.updateFailedFilesInFolder(fileInfo, "remove");
                }
            } else {
                throw new RenterioException(
                        "The result expected must be an instance of DocumentModel - Please change the Operation ID accordingly");
            }
        } catch (Exception e) {
            log.error("Error processing transfer: {}, file: {}", transferId, fileInfo, e);
            // The error is recorded and the work returns normally, so the file is not marked
            // completed but the finally block still saves the transfer.
            transfer.addError(fileInfo, e.getMessage());
            if (fileInfo.isUnderFolder()) {
                transfer.updateFailedFilesInFolder(fileInfo, "add");
            }
            return;
        } finally {
            // handle rollback in case of JTA error
            if (TransactionHelper.isTransactionMarkedRollback()) {
                TransactionHelper.commitOrRollbackTransaction();
                TransactionHelper.startTransaction();
            }
            // Runs on both success and failure, persisting either the completion mark or the
            // error.
            transfer.save();
            log.info("Aspera completion Work completed for file: {} with transferid : {}. time taken {} ms",
                    fileInfo.getName(), transferId, Duration.between(startInstant, Instant.now()).toMillis());
            setStatus("Done");
        }
    }

    protected void fillTransferCommonMetadata(Transfer transfer, DocumentModel docFile) {
        List<String> schemas = Arrays.asList(transfer.getDocument().getSchemas());
        schemas.forEach(schema -> {
            // These four schemas are skipped. Every other schema of the transfer document is
            // copied onto the file document.
            if (!schema.equals("dublincore") && !schema.equals("common-aspera") && !schema.equals("files")
                    && !schema.equals("file")) {
                // Transfer property "transfer-dc:title" is written to "dublincore:title". Other
                // schemas keep their name, and only the part after the last ':' is kept as the
                // field name.
                String docFileSchemaTarget = schema.equals("transfer-dc") ? "dublincore" : schema;
                transfer.getDocument().getProperties(schema).keySet().forEach(property -> {
                    try {
                        Serializable propertyValue = transfer.getDocument().getPropertyValue(property);
                        // Null values are skipped, so the file document keeps whatever the
                        // operation set there.
                        if (propertyValue != null) {
                            docFile.setPropertyValue(
                                    String.format("%s:%s", docFileSchemaTarget,
                                            property.substring(property.lastIndexOf(':') + 1)), propertyValue);
                        }
                    } catch (Exception e) {
                        // One failing property does not stop the others; it only adds a warning
                        // for this file.
                        log.error("Metadata {} has not been propagated due to {}", property, e);
                        transfer.addWarning(fileInfo, String.format("Metadata %s has not been propagated", property));
                    }
                });
            }
        });
    }

    protected void fillBulkEditionMetadata(Transfer transfer, DocumentModel docFile) throws IOException {
        Optional<Map<String, Serializable>> optional;
        // Plain files are looked up by name, and files under a folder by their path.
        if (!fileInfo.isUnderFolder()) {
            optional = transfer.getFileBy(fileInfo.getName(), Transfer.UPLOAD_KIND.FILE);
        } else {
            optional = transfer.getFolderBy(fileInfo.getPath());
        }
        if (optional.isPresent()) {
            // JSON object mapping property names to values. An empty or missing string leaves the
            // document untouched.
            String bulkProperties = (String) optional.get().get("properties");
            if (StringUtils.isNotEmpty(bulkProperties)) {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> props = mapper.readValue(bulkProperties, Map.class);
                props.keySet().forEach(property -> {
                    try {
                        // A value that is not Serializable fails the cast here and becomes a
                        // warning, like any setter failure.
                        docFile.setPropertyValue(property, (Serializable) props.get(property));
                    } catch (Exception e) {
                        transfer.addWarning(fileInfo, String.format("Metadata %s has not been propagated", property));
                    }
                });
            }
        } else {
            // With no bulk entry nothing is applied, and the transfer gets no warning.
            log.warn("Unable to find the file {}", fileInfo);
        }
    }

    /**
     * @deprecated Use {@link #bmExecute()} instead
     */
    @Deprecated protected Object bmExecute(Transfer transfer) {
        // Ignores the transfer argument.
        return bmExecute();
    }

    protected Object bmExecute() {
        BatchManager bm = Framework.getService(BatchManager.class);
        BatchFileInfo bfi = getBatchFileInfo();
        Instant handlerInstant = Instant.now();
        BatchHandler bh = bm.getHandler(bm.getBatch(batchKey).getHandlerName());
        log.debug("BatchHandler Received within {} ms", Duration.between(handlerInstant, Instant.now()).toMillis());
        // MD5 hex of the full path, 32 characters, used as the file index. completeUpload and
        // execute must receive the same index to address the same file.
        String shortenedFileIndex = DigestUtils.md5Hex(fileInfo.getPath());
        Instant storeUploadInstant = Instant.now();
        // A false return throws, and work() records that as a file error.
        if (!bh.completeUpload(batchKey, shortenedFileIndex, bfi)) {
            throw new RenterioException(String.format("Unable to complete upload for file %s", bfi.getKey()));
        }
        log.debug("File {} uploaded to main bucket in {} ms", fileInfo.getName(),
                Duration.between(storeUploadInstant, Instant.now()).toMillis());

        // Execute the operation with the file's parent as current document.
        OperationContext ctx = new OperationContext(session);
        // The parent reference is passed as a string for the operation to resolve.
        ctx.put("currentDocument", fileInfo.getParent().toString());
        Instant operationExecutionInstant = Instant.now();
        Object obj = bm.execute(batchKey, shortenedFileIndex, operationId, session, ctx, null);
        log.debug("File {} added to document in {} ms", fileInfo.getName(),
                Duration.between(operationExecutionInstant, Instant.now()).toMillis());
        return obj;
    }

    protected BatchFileInfo getBatchFileInfo() {
        // The bucket key and file name come from the FileInfo, and the size comes from the
        // transfer's record.
        return new BatchFileInfo(getFileBucketKey(fileInfo), fileInfo.getName(), "", fileInfo.getSize(), null);
    }

    /**
     * Returns the file path including the folder structure, without its leading '/', to be used as the file bucket
     * key.
     */
    public String getFileBucketKey(FileInfo fileInfo) {
        // "/dir/a.txt" yields "dir/a.txt"; only one leading slash is removed.
        String path = fileInfo.getPath();
        if (path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * The works of a transfer join a group, completed by {@link #onGroupJoinCompletion()}.
     */
    @Override public boolean isGroupJoin() {
        return true;
    }

    /**
     * Completes the state of the Transfer and cleans its batch.
     */
    public void onGroupJoinCompletion() {
        // Reloaded from the session because this runs once for the whole group, not within a
        // single file's work.
        Transfer transfer = session.getDocument(new IdRef(transferId)).getAdapter(Transfer.class);
        // Folders are marked and saved before the error check picks the final state.
        transfer.markFoldersCompleted();
        transfer.save();

        if (transfer.hasNoError()) {
            // toCompleted and toFailed return the adapter that is then saved, so the reassignment
            // is needed.
            transfer = transfer.toCompleted();
        } else {
            transfer = transfer.toFailed();
        }

        transfer.save();
        // Clean the batch
        try {
            BatchManager bm = Framework.getService(BatchManager.class);
            // The transfer state is already saved, so a failed clean is only logged.
            bm.clean(batchKey);
        } catch (Exception e) {
            log.warn("Unable to clean the batch of key {} for transfer {}. Transfer will be completed", batchKey,
                    transferId, e);
        }

        // The path logged is that of the file whose work completed the group.
        log.info("End Completing Transfer={}, id={}. At {}. Completion done by {}", transfer.getTitle(),
                transfer.getId(), Instant.now(), fileInfo.getPath());
    }

    /**
     * The works of a same transfer share the transfer id as partition key.
     */
    @Override public String getPartitionKey() {
        // Gives every file work of one transfer the same partition key.
        return transferId;
    }

    @Override public String getCategory() {
        return CATEGORY_ASPERA_COMPLETION;
    }

    @Override public String getTitle() {
        return TITLE_ASPERA_COMPLETION;
    }
}
