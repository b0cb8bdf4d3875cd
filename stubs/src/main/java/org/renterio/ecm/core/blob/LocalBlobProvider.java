package org.renterio.ecm.core.blob;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.Blobs;

/**
 * Stand-in for the host's default blob store: each blob is a file named by its MD5 digest in the
 * folder of the "path" property (a new temporary folder when it is blank).
 */
public class LocalBlobProvider implements BlobProvider {

    protected String id;

    protected Path folder;

    @Override
    public void initialize(String id, Map<String, String> properties) throws IOException {
        this.id = id;
        String path = properties.get("path");
        folder = path == null || path.isBlank() ? Files.createTempDirectory("blobs-" + id) : Paths.get(path.trim());
        Files.createDirectories(folder);
    }

    public Path getFolder() {
        return folder;
    }

    @Override
    public String writeBlob(Blob blob) throws IOException {
        Path tmp = Files.createTempFile(folder, ".write-", ".tmp");
        try {
            try (InputStream in = blob.getStream()) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            String digest = Blobs.md5(Files.newInputStream(tmp));
            Files.move(tmp, folder.resolve(digest), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return digest;
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    @Override
    public ManagedBlob readBlob(String key, String filename, String mimeType, String encoding) throws IOException {
        String digest = key.startsWith(id + ":") ? key.substring(id.length() + 1) : key;
        Path file = folder.resolve(digest);
        if (!file.getParent().equals(folder) || !Files.isRegularFile(file)) {
            throw new FileNotFoundException("No blob of key " + key + " in provider " + id);
        }
        return new ManagedBlob(file.toFile(), mimeType, encoding, filename, id, id + ":" + digest);
    }
}
