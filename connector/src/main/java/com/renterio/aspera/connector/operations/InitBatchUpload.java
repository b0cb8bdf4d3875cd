/*
 * Opens a new upload batch through the batch manager, naming the s3 handler, and returns its key
 * for later upload calls to use.
 */
package com.renterio.aspera.connector.operations;

import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.server.jaxrs.batch.Batch;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchManager;
import org.renterio.runtime.api.Framework;

@Operation(id = InitBatchUpload.ID, category = "Aspera", label = "Initialize Batch Upload", description = "Create batch and store batch context")
public class InitBatchUpload {

    public static final String ID = "Aspera.InitBatchUpload";

    @OperationMethod
    public String run() {
        BatchManager bm = Framework.getService(BatchManager.class);
        // Each call creates a separate batch and nothing is kept here, so the caller must hold on
        // to the returned key.
        Batch batch = bm.initBatch("s3");
        return batch.getKey();
    }

}
