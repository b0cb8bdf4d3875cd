package org.renterio.ecm.core.storage.sql;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.automation.server.jaxrs.batch.Batch;
import org.renterio.ecm.automation.server.jaxrs.batch.BatchHandler;
import org.renterio.ecm.automation.server.jaxrs.batch.handler.BatchFileInfo;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.BlobProvider;
import org.renterio.ecm.core.blob.ManagedBlob;
import org.renterio.runtime.api.Framework;

/**
 * Stand-in for the host's S3 direct upload handler. A local folder, the "bucket" property, stands
 * in for the S3 bucket that clients upload into (under "bucketPrefix"); completing an upload
 * stores the object through the "default" blob provider and
 * adds it to the batch. The real handler hands clients STS credentials for "roleArn", so it is
 * required, though not used here.
 */
public class S3DirectBatchHandler extends BatchHandler {

    private static final Logger log = LogManager.getLogger(S3DirectBatchHandler.class);

    protected Path bucket;

    protected String bucketPrefix;

    protected String roleArn;

    @Override
    protected void initialize(Map<String, String> properties) {
        super.initialize(properties);
        roleArn = properties.get("roleArn");
        if (roleArn == null || roleArn.isBlank()) {
            throw new IllegalArgumentException("Missing configuration property: roleArn");
        }
        String bucketName = properties.get("bucket");
        if (bucketName == null || bucketName.isBlank()) {
            throw new IllegalArgumentException("Missing configuration property: bucket");
        }
        bucket = Paths.get(bucketName.trim()).toAbsolutePath().normalize();
        bucketPrefix = properties.getOrDefault("bucketPrefix", "").trim();
    }

    /** Stores the object at &lt;bucket&gt;/&lt;key&gt; and adds it to the batch; false when there is no such object. */
    @Override
    public boolean completeUpload(String batchId, String fileIndex, BatchFileInfo fileInfo) {
        Batch batch = getBatch(batchId);
        if (batch == null) {
            log.warn("No batch {} to complete the upload of {}", batchId, fileInfo.getKey());
            return false;
        }
        Path object = bucket.resolve(fileInfo.getKey());
        if (!Files.isRegularFile(object)) {
            log.warn("No object {} in bucket {}", fileInfo.getKey(), bucket);
            return false;
        }
        String filename = fileInfo.getFilename() == null || fileInfo.getFilename().isBlank()
                ? object.getFileName().toString() : fileInfo.getFilename();
        String mimeType = fileInfo.getMimeType();
        if (mimeType == null || mimeType.isBlank()) {
            mimeType = URLConnection.guessContentTypeFromName(filename);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        BlobProvider provider = Framework.getService(BlobManager.class).getBlobProvider("default");
        try {
            String key = provider.writeBlob(Blobs.createBlob(object.toFile(), mimeType, null, filename));
            ManagedBlob blob = provider.readBlob(key, filename, mimeType, null);
            batch.addFile(fileIndex, blob);
            return true;
        } catch (IOException e) {
            throw new RenterioException("Unable to store the object " + fileInfo.getKey(), e);
        }
    }
}
