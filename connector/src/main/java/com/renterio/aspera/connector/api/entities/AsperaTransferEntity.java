/*
 * Jackson binds a transfer's JSON into this entity: its id, the source paths of its start
 * specification, per-file entries, a status string, progress counters and pre-calculation totals.
 * Unknown properties are ignored at every level. Completion checks pass the status strings to
 * Transfer.STATUS and Transfer.FILE_STATUS. AsperaFile derives its name, root and location from
 * its path.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renterio.aspera.connector.adapter.Transfer;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTransferEntity {

    protected String id;

    /**
     * Has no setter, so Jackson fills it through the annotated field from "start_spec".
     */
    @JsonProperty("start_spec")
    protected AsperaSpecification startSpecification;

    /**
     * Starts empty but can become null through setFiles or a JSON null, which getFiles guards
     * against.
     */
    protected List<AsperaFile> files = new ArrayList<>();

    protected String status;

    /**
     * The counters default to 0 when the JSON lacks them.
     */
    @JsonProperty("bytes_transferred")
    protected long bytesTransferred;

    @JsonProperty("directories_completed")
    protected long directoriesCompleted;

    @JsonProperty("files_completed")
    protected long filesCompleted;

    @JsonProperty("precalc")
    protected AsperaTransferPreCalculation preCalculation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AsperaSpecification getStartSpecification() {
        return startSpecification;
    }

    public List<AsperaFile> getFiles() {
        // A null list yields a new empty list on each call, so adding to that result doesn't
        // change the entity.
        if (files == null) {
            return new ArrayList<>(0);
        }
        return files;
    }

    public void setFiles(List<AsperaFile> files) {
        this.files = files;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getFilesCompleted() {
        return filesCompleted;
    }

    public void setFilesCompleted(long filesCompleted) {
        this.filesCompleted = filesCompleted;
    }

    public long getDirectoriesCompleted() {
        return directoriesCompleted;
    }

    public void setDirectoriesCompleted(long directoriesCompleted) {
        this.directoriesCompleted = directoriesCompleted;
    }

    public AsperaTransferPreCalculation getPreCalculation() {
        return preCalculation;
    }

    public void setPreCalculation(
            AsperaTransferPreCalculation preCalculation) {
        this.preCalculation = preCalculation;
    }

    /**
     * Delegates to Transfer.STATUS with the raw status string, which may be null when the JSON has
     * none.
     */
    public boolean isCompleted() {
        return Transfer.STATUS.isCompleted(getStatus());
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    /**
     * An entity describing specifications of the transfer request.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AsperaSpecification {

        /**
         * Read from "source_paths". Unlike files, it stays null when the JSON lacks it.
         */
        @JsonProperty("source_paths")
        protected List<String> paths;

        public List<String> getPaths() {
            return paths;
        }

        public void setPaths(List<String> paths) {
            this.paths = paths;
        }
    }

    /**
     * Holds each file's path, status and size; size has only a getter.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AsperaFile {

        protected String path;

        protected String status;

        protected long size;

        public AsperaFile() {
        }

        public AsperaFile(String path, String status) {
            this.path = path;
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return this.size;
        }

        /**
         * Takes the last segment, so "/a/b/c.txt" gives "c.txt". Java's split drops trailing empty
         * strings, so "/a/b/" gives "b".
         */
        public String getName() {
            String[] levels = this.path.split("/");
            return levels[levels.length - 1];
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Delegates to Transfer.FILE_STATUS with this file's own status, not the transfer's.
         */
        public boolean isCompleted() {
            return Transfer.FILE_STATUS.isCompleted(getStatus());
        }

        /**
         * One leading slash is ignored. "/a/c.txt" has two levels and gives "a"; "/a/b/c.txt"
         * gives "b". A single-level path gives "".
         */
        public String getRoot() {
            // Deeper paths still give the second level, so "/a/b/c/d.txt" gives "b".
            String filePath = path.startsWith("/") ? path.substring(1) : path;
            String[] levels = filePath.split("/");
            // with one level there is no root, with two levels the first one is the root,
            // otherwise the second one is
            return levels.length == 1 ? "" : levels.length == 2 ? levels[0] : levels[1];
        }

        /**
         * Keeps everything up to and including the last slash, so "/a/b/c.txt" gives "/a/b/". A
         * path without a slash gives "" because lastIndexOf returns -1.
         */
        public String getLocation() {
            String path = getPath();
            return path.substring(0, path.lastIndexOf("/") + 1);
        }
    }

    /**
     * Holds the totals expected for the transfer, read from "precalc". Each count is 0 and status
     * is null when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AsperaTransferPreCalculation {

        @JsonProperty("status")
        protected String status;

        @JsonProperty("bytes_expected")
        protected long bytesExpected;

        @JsonProperty("directories_expected")
        protected long directoriesExpected;

        @JsonProperty("files_expected")
        protected long filesExpected;

        @JsonProperty("files_special")
        protected long filesSpecial;

        @JsonProperty("files_failed")
        protected long filesFailed;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public long getBytesExpected() {
            return bytesExpected;
        }

        public void setBytesExpected(long bytesExpected) {
            this.bytesExpected = bytesExpected;
        }

        public long getDirectoriesExpected() {
            return directoriesExpected;
        }

        public void setDirectoriesExpected(long directoriesExpected) {
            this.directoriesExpected = directoriesExpected;
        }

        public long getFilesExpected() {
            return filesExpected;
        }

        public void setFilesExpected(long filesExpected) {
            this.filesExpected = filesExpected;
        }

        public long getFilesSpecial() {
            return filesSpecial;
        }

        public void setFilesSpecial(long filesSpecial) {
            this.filesSpecial = filesSpecial;
        }

        public long getFilesFailed() {
            return filesFailed;
        }

        public void setFilesFailed(long filesFailed) {
            this.filesFailed = filesFailed;
        }
    }
}
