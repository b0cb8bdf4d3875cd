/*
 * Jackson holder for the offset and page size a browse reply reports, ignoring unknown fields.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The "parameters" of a browse reply: the offset and page size the node applied.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaUploadParameter {

    protected int skip;

    protected int count;

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Prints both values in ToStringBuilder's default style, e.g. skip=0 and count=100.
        return new ToStringBuilder(this).append("skip", skip).append("count", count).toString();
    }
}
