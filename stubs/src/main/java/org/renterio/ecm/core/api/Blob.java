package org.renterio.ecm.core.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Stand-in for the host's binary content with its file name and MIME type.
 */
public interface Blob extends Serializable {

    String getFilename();

    String getMimeType();

    String getEncoding();

    long getLength();

    /** The MD5 digest of the content, in hex. */
    String getDigest();

    byte[] getByteArray() throws IOException;

    InputStream getStream() throws IOException;

    String getString() throws IOException;
}
