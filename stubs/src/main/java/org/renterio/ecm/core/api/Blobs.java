package org.renterio.ecm.core.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host's blob factory, with its blobs: content in memory or in a file, with a
 * file name, a MIME type and an encoding; the digest is the MD5 of the content, in hex.
 */
public class Blobs {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Blobs() {
    }

    /** A blob of the text in that encoding (UTF-8 when null), of type text/plain when none is given. */
    public static Blob createBlob(String content, String mimeType, String encoding, String filename) {
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new ByteArrayBlob(content.getBytes(charset), mimeType == null ? "text/plain" : mimeType, encoding,
                filename);
    }

    /** A blob that reads the file's content. */
    public static Blob createBlob(File file, String mimeType, String encoding, String filename) {
        return new FileBlob(file, mimeType, encoding, filename);
    }

    /** A UTF-8 application/json blob of the value written by Jackson. */
    public static Blob createJSONBlobFromValue(Object value) throws IOException {
        return createBlob(MAPPER.writeValueAsString(value), "application/json", StandardCharsets.UTF_8.name(), null);
    }

    /** The MD5 digest of the stream's content, in hex; the stream is read to its end and closed. */
    public static String md5(InputStream in) throws IOException {
        try (DigestInputStream digest = new DigestInputStream(in, MessageDigest.getInstance("MD5"))) {
            digest.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(digest.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A blob's metadata; the content comes from {@link #getStream()}. */
    public abstract static class AbstractBlob implements Blob {

        private static final long serialVersionUID = 1L;

        protected final String mimeType;

        protected final String encoding;

        protected final String filename;

        protected AbstractBlob(String mimeType, String encoding, String filename) {
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.filename = filename;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public String getEncoding() {
            return encoding;
        }

        @Override
        public String getDigest() {
            try {
                return md5(getStream());
            } catch (IOException e) {
                throw new RenterioException(e);
            }
        }

        @Override
        public byte[] getByteArray() throws IOException {
            try (InputStream in = getStream()) {
                return in.readAllBytes();
            }
        }

        @Override
        public String getString() throws IOException {
            return new String(getByteArray(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + ":" + filename + ":" + mimeType;
        }
    }

    /** A blob held in memory. */
    public static class ByteArrayBlob extends AbstractBlob {

        private static final long serialVersionUID = 1L;

        protected final byte[] bytes;

        public ByteArrayBlob(byte[] bytes, String mimeType, String encoding, String filename) {
            super(mimeType, encoding, filename);
            this.bytes = bytes.clone();
        }

        @Override
        public long getLength() {
            return bytes.length;
        }

        @Override
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    /** A blob whose content is a file's. */
    public static class FileBlob extends AbstractBlob {

        private static final long serialVersionUID = 1L;

        protected final File file;

        public FileBlob(File file, String mimeType, String encoding, String filename) {
            super(mimeType, encoding, filename);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public InputStream getStream() throws IOException {
            return Files.newInputStream(file.toPath());
        }
    }
}
