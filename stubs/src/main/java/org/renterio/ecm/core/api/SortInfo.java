package org.renterio.ecm.core.api;

/**
 * Stand-in for the host's sort order of a query.
 */
public class SortInfo {

    protected final String sortColumn;

    protected final boolean sortAscending;

    public SortInfo(String sortColumn, boolean sortAscending) {
        this.sortColumn = sortColumn;
        this.sortAscending = sortAscending;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public boolean getSortAscending() {
        return sortAscending;
    }
}
