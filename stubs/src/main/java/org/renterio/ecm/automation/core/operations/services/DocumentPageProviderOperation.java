package org.renterio.ecm.automation.core.operations.services;

import java.util.List;

import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.automation.core.util.StringList;
import org.renterio.ecm.automation.jaxrs.io.documents.PaginableDocumentModelListImpl;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.platform.query.nxql.NXQLQueryBuilder;
import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;

/**
 * Stand-in for the host's page provider operation: runs the page provider that the
 * "pageProviders" extension point registers ({@code <pageProvider name="…"><pattern>SELECT … ?</pattern></pageProvider>}),
 * its pattern filled with the parameters, and returns one page of the result.
 */
public class DocumentPageProviderOperation {

    protected OperationContext context;

    protected CoreSession session;

    protected String providerName;

    protected Integer pageSize;

    protected Integer currentPageIndex;

    protected StringList strParameters;

    /** The page currentPageIndex (0-based) of pageSize documents; everything without a page size. */
    public PaginableDocumentModelListImpl run() throws OperationException {
        String pattern = getPattern(providerName);
        Object[] params = strParameters == null ? new Object[0] : strParameters.toArray();
        String query = NXQLQueryBuilder.getQuery(pattern, params, true, true, null);
        CoreSession querySession = session != null ? session : context.getCoreSession();
        List<DocumentModel> all = querySession.query(query);
        int size = pageSize == null || pageSize <= 0 ? 0 : pageSize;
        int index = currentPageIndex == null || currentPageIndex < 0 ? 0 : currentPageIndex;
        int from = size == 0 ? 0 : (int) Math.min((long) index * size, all.size());
        int to = size == 0 ? all.size() : Math.min(from + size, all.size());
        return new PaginableDocumentModelListImpl(all.subList(from, to), size, index, all.size());
    }

    /** The pattern of the named page provider; a later contribution overrides an earlier one. */
    protected static String getPattern(String name) throws OperationException {
        Element found = null;
        for (Element provider : Framework.getExtensions("pageProviders")) {
            if (provider.getAttribute("name").equals(name)) {
                found = provider;
            }
        }
        if (found == null) {
            throw new OperationException("Unknown page provider: " + name);
        }
        for (Element child : Framework.children(found)) {
            if ("pattern".equals(child.getTagName())) {
                return child.getTextContent().trim();
            }
        }
        throw new OperationException("Page provider without pattern: " + name);
    }
}
