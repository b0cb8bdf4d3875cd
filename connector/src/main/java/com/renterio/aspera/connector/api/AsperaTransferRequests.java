/*
 * Holds the list of transfer requests written under the key transfer_requests. Its builder wraps
 * each content in a new AsperaTransferRequest and appends it. The constructor is protected, so
 * callers outside the package or subclasses go through builder().
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Aspera transfer requests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTransferRequests
{
    protected AsperaTransferRequests()
    {
    }

    @JsonProperty("transfer_requests")
    private List<AsperaTransferRequest> listTransferRequests = new ArrayList<>();

    public List<AsperaTransferRequest> getListTransferRequests()
    {
        return listTransferRequests;
    }

    public static AsperaTransferRequestsBuilder builder()
    {
        return new AsperaTransferRequestsBuilder();
    }

    public static class AsperaTransferRequestsBuilder
    {
        AsperaTransferRequests requests = new AsperaTransferRequests();

        protected AsperaTransferRequestsBuilder()
        {
        }

        /**
         * Returns the builder's own instance without copying. Later addContent calls still append
         * to it.
         */
        public AsperaTransferRequests build()
        {
            return requests;
        }

        /**
         * Each call adds one entry in call order. Adding the same content twice gives two entries
         * that share one content object.
         */
        public void addContent(AsperaTransferRequestContent content)
        {
            AsperaTransferRequest req = new AsperaTransferRequest();
            req.setTransferRequestContent(content);
            requests.listTransferRequests.add(req);
        }
    }
}
