package org.renterio.ecm.automation.server.jaxrs.batch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;

/**
 * Stand-in for the host's upload batch: its key, the name of its handler and its blobs by file
 * index.
 */
public class Batch {

    protected final String key;

    protected final String handlerName;

    protected final Map<String, Blob> blobs = new LinkedHashMap<>();

    public Batch(String key, String handlerName) {
        this.key = key;
        this.handlerName = handlerName;
    }

    public String getKey() {
        return key;
    }

    public String getHandlerName() {
        return handlerName;
    }

    /** Sets the blob at that file index, replacing the one there. */
    public synchronized void addFile(String fileIndex, Blob blob) {
        blobs.put(fileIndex, blob);
    }

    /** The blob at that file index, or null. */
    public synchronized Blob getBlob(String fileIndex) {
        return blobs.get(fileIndex);
    }

    /** The blobs in the order they were added. */
    public synchronized List<Blob> getBlobs() {
        return new ArrayList<>(blobs.values());
    }
}
