package org.renterio.ecm.automation.jaxrs.io.documents;

import java.util.Collection;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.DocumentModelListImpl;

/**
 * Stand-in for the host's page of documents: the documents of one page, with the page size (0 for
 * no paging), the 0-based page index and the size of the whole result.
 */
public class PaginableDocumentModelListImpl extends DocumentModelListImpl {

    private static final long serialVersionUID = 1L;

    protected final long pageSize;

    protected final long currentPageIndex;

    protected final long totalSize;

    public PaginableDocumentModelListImpl(Collection<DocumentModel> page, long pageSize, long currentPageIndex,
            long totalSize) {
        super();
        addAll(page);
        this.pageSize = pageSize;
        this.currentPageIndex = currentPageIndex;
        this.totalSize = totalSize;
    }

    public long getPageSize() {
        return pageSize;
    }

    public long getCurrentPageIndex() {
        return currentPageIndex;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
