package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Aspera object to add tag to a transfer to identify it clearly
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTag
{
    /**
     * Jackson leaves "renterio" out when it is null, so a tag made with the no-argument constructor
     * serializes as an empty object.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private AsperaTagRenterio renterio;

    public AsperaTag()
    {
    }

    public AsperaTag(String tag)
    {
        this.renterio = new AsperaTagRenterio(tag);
    }

    public AsperaTagRenterio getRenterio()
    {
        return renterio;
    }

    public void setRenterio(AsperaTagRenterio renterio)
    {
        this.renterio = renterio;
    }

    /**
     * This is a non-static inner class, so every instance holds a reference to the AsperaTag that
     * created it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class AsperaTagRenterio
    {
        private String transferId;

        public AsperaTagRenterio(String transferId)
        {
            this.transferId = transferId;
        }

        public AsperaTagRenterio()
        {
        }

        public String getTransferId()
        {
            return transferId;
        }
        public void setTransferId(String transferId)
        {
            this.transferId = transferId;
        }
    }
}
