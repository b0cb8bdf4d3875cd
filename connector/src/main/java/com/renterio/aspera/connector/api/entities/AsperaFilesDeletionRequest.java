/*
 * Collects paths to delete and serializes them as {"paths":[{"path":...,
 * "recursive_delete":...}]}.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaFilesDeletionRequest {

    /**
     * The constructor starts this as an empty list, so add and addAll always have a list to append
     * to.
     */
    @JsonProperty("paths")
    protected List<FileRequest> requests;

    public AsperaFilesDeletionRequest() {
        this.requests = new ArrayList<>();
    }

    public void add(FileRequest request) {
        requests.add(request);
    }

    public void addAll(List<FileRequest> requests) {
        this.requests.addAll(requests);
    }

    public List<FileRequest> getRequests() {
        return requests;
    }


    public static class FileRequest {

        @JsonProperty("path")
        protected String path;

        /**
         * The one-argument constructor keeps this true, so deletion is recursive unless false is
         * passed.
         */
        @JsonProperty("recursive_delete")
        protected boolean recursiveDelete = true;

        public FileRequest(String path) {
            this.path = path;
        }

        public FileRequest(String path, boolean recursiveDelete) {
            this.path = path;
            this.recursiveDelete = recursiveDelete;
        }
    }

}
