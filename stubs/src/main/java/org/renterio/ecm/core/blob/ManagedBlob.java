package org.renterio.ecm.core.blob;

import java.io.File;

import org.renterio.ecm.core.api.Blobs;

/**
 * Stand-in for the host's blob kept by a blob provider: its key is "&lt;provider&gt;:&lt;digest&gt;".
 */
public class ManagedBlob extends Blobs.FileBlob {

    private static final long serialVersionUID = 1L;

    protected final String providerId;

    protected final String key;

    public ManagedBlob(File file, String mimeType, String encoding, String filename, String providerId,
            String key) {
        super(file, mimeType, encoding, filename);
        this.providerId = providerId;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getProviderId() {
        return providerId;
    }

    /** The provider keeps the content under its digest, the key's part after the provider id. */
    @Override
    public String getDigest() {
        return key.substring(key.indexOf(':') + 1);
    }
}
