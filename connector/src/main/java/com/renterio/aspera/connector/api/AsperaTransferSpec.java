/*
 * Wraps one AsperaTransferSpecContent under the JSON key transfer_spec, and ignores unknown
 * properties so extra response fields do not fail reading.
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaTransferSpec
{
    @JsonProperty("transfer_spec")
    protected AsperaTransferSpecContent transferSpec;

    public AsperaTransferSpecContent getTransferSpec()
    {
        return transferSpec;
    }

    public void setTransferSpec(AsperaTransferSpecContent transferSpec)
    {
        this.transferSpec = transferSpec;
    }
}
