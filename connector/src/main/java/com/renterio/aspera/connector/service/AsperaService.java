package com.renterio.aspera.connector.service;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.entities.AsperaCreateTransferRequest;

import java.util.Map;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;

/**
 * Creates, updates, completes and retries transfer documents, and builds the folders for their
 * content.
 */
public interface AsperaService {

    /**
     * Names the property behind the default for creating empty folders. The withEmptyFolders
     * argument of createFolders overrides it.
     */
    public static final String ENABLE_CREATION_EMPTY_FOLDERS_PROPERTY_NAME = "aspera.upload.empty.folders.creation.enabled";

    /**
     * Delegates with auto-completion turned off.
     */
    @Deprecated
    default DocumentModel getOrCreateTransferDocument(CoreSession session) {
        return getOrCreateTransferDocument(session, false);
    }

    @Deprecated
    DocumentModel getOrCreateTransferDocument(CoreSession session, boolean autoComplete);

    /**
     * Create a transfer document with the given autocompletion flag
     */
    default DocumentModel createTransferDocument(CoreSession session, boolean autoComplete) {
        // The flag is wrapped in a request object so both creation paths go through the same
        // method.
        return createTransferDocument(session, new AsperaCreateTransferRequest(autoComplete));
    }

    DocumentModel createTransferDocument(CoreSession session, AsperaCreateTransferRequest request);

    /**
     * Update a transfer document with the given autocompletion flag
     */
    DocumentModel updateTransferDocument(CoreSession session, String id, boolean autoComplete);

    /**
     * Complete a transfer
     */
    Transfer completeTransfer(Transfer transfer);

    /**
     * Retry a transfer
     */
    Transfer retryTransfer(Transfer transfer);

    /**
     * Map the directories from the folder ids, to create the new documents folders
     *
     * @param withEmptyFolders, override the default import of empty folders
     */
    Map<String, DocumentModel> createFolders(CoreSession session, Transfer transfer, Boolean withEmptyFolders);

}
