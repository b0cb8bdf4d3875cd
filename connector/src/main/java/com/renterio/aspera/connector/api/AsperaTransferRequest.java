/*
 * Wraps one AsperaTransferRequestContent under the JSON key transfer_request, so each entry of a
 * request list serializes as {"transfer_request": {...}}.
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper of a single Aspera transfer request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTransferRequest
{
    @JsonProperty("transfer_request")
    protected AsperaTransferRequestContent transferRequestContent;

    public AsperaTransferRequestContent getTransferRequestContent()
    {
        return transferRequestContent;
    }

    public void setTransferRequestContent(AsperaTransferRequestContent transferRequestContent)
    {
        this.transferRequestContent = transferRequestContent;
    }

}
