/*
 * Holds a list of transfer strings and a destination directory, and is built by
 * AsperaTransferRequestReader.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTransferRequest {

    protected List<String> transfers;

    protected String destinationDir;

    /**
     * There is no no-arg constructor, so Jackson can't create this type without a creator. The
     * reader calls this constructor directly.
     */
    public AsperaTransferRequest(List<String> transfers,
            String destinationDir) {
        this.transfers = transfers;
        this.destinationDir = destinationDir;
    }

    public List<String> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<String> transfers) {
        this.transfers = transfers;
    }

    public String getDestinationDir() {
        return destinationDir;
    }

    public void setDestinationDir(String destinationDir) {
        this.destinationDir = destinationDir;
    }
}
