package org.renterio.ecm.core.blob;

import java.io.IOException;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;

/**
 * Stand-in for the host's blob store, as contributed to the "blobProviders" extension point.
 */
public interface BlobProvider {

    /** Called once with the provider's name and its properties. */
    void initialize(String id, Map<String, String> properties) throws IOException;

    /** Stores the blob's content and returns its key in this provider (without the provider id). */
    String writeBlob(Blob blob) throws IOException;

    /** The stored blob of that key (with or without the provider id), under that name and type. */
    ManagedBlob readBlob(String key, String filename, String mimeType, String encoding) throws IOException;
}
