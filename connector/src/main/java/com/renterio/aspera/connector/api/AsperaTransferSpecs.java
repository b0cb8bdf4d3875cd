/*
 * Holds the transfer_specs array of AsperaTransferSpec entries read from JSON, ignoring unknown
 * keys.
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List of Aspera transfer specifications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTransferSpecs
{
    /**
     * Has no default value, so it stays null when the JSON lacks transfer_specs. The request list,
     * in contrast, starts empty.
     */
    @JsonProperty("transfer_specs")
    protected List<AsperaTransferSpec> transferSpecs;

    public List<AsperaTransferSpec> getTransferSpecs()
    {
        return transferSpecs;
    }

    public void setTransferSpecs(List<AsperaTransferSpec> transferSpecs)
    {
        this.transferSpecs = transferSpecs;
    }
}
