package org.renterio.ecm.automation.server.jaxrs.batch;

import java.util.Map;
import java.util.UUID;

import org.renterio.ecm.automation.server.jaxrs.batch.handler.BatchFileInfo;
import org.renterio.runtime.api.Framework;

/**
 * Stand-in for the host's batch handler, as contributed to the "batchHandlers" extension point:
 * it opens batches and completes the uploads of their files.
 */
public abstract class BatchHandler {

    protected String name;

    protected Map<String, String> properties;

    public String getName() {
        return name;
    }

    /** Called once, after the name is set, with the handler's (mutable) properties. */
    protected void initialize(Map<String, String> properties) {
        this.properties = properties;
    }

    protected BatchManager getBatchManager() {
        return Framework.getService(BatchManager.class);
    }

    /** Opens the batch of that key (a new key when null) for this handler; an open one is returned as is. */
    public Batch newBatch(String batchId) {
        String key = batchId == null ? UUID.randomUUID().toString() : batchId;
        return getBatchManager().register(new Batch(key, name));
    }

    /** The open batch of that key, or null. */
    public Batch getBatch(String batchId) {
        return getBatchManager().getBatch(batchId);
    }

    /**
     * Takes the file that was uploaded out of band, described by the file info, into the batch at
     * that index; false when there is no such file.
     */
    public abstract boolean completeUpload(String batchId, String fileIndex, BatchFileInfo fileInfo);
}
