package org.renterio.ecm.automation.server.jaxrs.batch.handler;

/**
 * Stand-in for the host's description of a file uploaded out of band: its storage key, file name,
 * MIME type, length and MD5 digest.
 */
public class BatchFileInfo {

    protected final String key;

    protected final String filename;

    protected final String mimeType;

    protected final long length;

    protected final String md5;

    public BatchFileInfo(String key, String filename, String mimeType, long length, String md5) {
        this.key = key;
        this.filename = filename;
        this.mimeType = mimeType;
        this.length = length;
        this.md5 = md5;
    }

    public String getKey() {
        return key;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getLength() {
        return length;
    }

    public String getMd5() {
        return md5;
    }
}
