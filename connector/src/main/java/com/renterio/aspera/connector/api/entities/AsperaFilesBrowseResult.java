/*
 * Jackson binds a listing response into this holder: the "self" entry, the child items, the
 * parameters and two counts taken from "item_count" and "total_count". Unknown properties are
 * ignored. Absent properties leave lists and objects null and counts at 0.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaFilesBrowseResult {

    /**
     * Maps the JSON "self" entry, which has the same shape as each element of items.
     */
    @JsonProperty("self")
    protected AsperaUploadItem current;

    protected List<AsperaUploadItem> items;

    protected AsperaUploadParameter parameters;

    /**
     * itemsCount and totalCount are filled independently, and no relation between them is checked
     * here.
     */
    @JsonProperty("item_count")
    protected int itemsCount;

    @JsonProperty("total_count")
    protected int totalCount;

    public AsperaUploadItem getCurrent() {
        return current;
    }

    public void setCurrent(AsperaUploadItem current) {
        this.current = current;
    }

    public List<AsperaUploadItem> getItems() {
        return items;
    }

    public void setItems(List<AsperaUploadItem> items) {
        this.items = items;
    }

    public AsperaUploadParameter getParameters() {
        return parameters;
    }

    public void setParameters(AsperaUploadParameter parameters) {
        this.parameters = parameters;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Nested items and parameters are printed with their own toString.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("current", current)
                                        .append("items", items)
                                        .append("parameters", parameters)
                                        .append("itemsCount", itemsCount)
                                        .append("totalCount", totalCount)
                                        .toString();
    }


}
