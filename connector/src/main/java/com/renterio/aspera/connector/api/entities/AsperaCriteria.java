package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of a browse request: the folder to list, the offset and size of the page, and the filter,
 * written as {"path":…,"skip":…,"count":…,"filters":{"types":[…]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AsperaCriteria {

    /**
     * Entries asked for per page; the browse iterator moves its offset by this much.
     */
    public static final int PAGE_COUNT = 100;

    protected String path;

    protected int skip;

    protected int count = PAGE_COUNT;

    protected AsperaUploadFilter filters;

    public AsperaCriteria(String path, int skip) {
        this.path = path;
        this.skip = skip;
    }

    /**
     * The first filter is kept as is; the types of any later one are added to it.
     */
    public void addFilter(AsperaUploadFilter filter) {
        if (filters == null) {
            filters = filter;
        } else {
            filters.getTypes().addAll(filter.getTypes());
        }
    }

    public String getPath() {
        return path;
    }

    public int getSkip() {
        return skip;
    }

    public int getCount() {
        return count;
    }

    public AsperaUploadFilter getFilters() {
        return filters;
    }
}
