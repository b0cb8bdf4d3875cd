/*
 * Runs a named page provider through the inherited page provider operation, then keeps only the
 * documents on which the current user holds read-write permission. The injected context, session
 * and parameters are copied into the parent's fields before the inherited run() is called. The
 * permission check is made separately for each document, against every permission the permission
 * provider knows.
 */
package com.renterio.aspera.connector.operations;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.automation.core.Constants;
import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.automation.core.operations.services.DocumentPageProviderOperation;
import org.renterio.ecm.automation.core.util.StringList;
import org.renterio.ecm.automation.jaxrs.io.documents.PaginableDocumentModelListImpl;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.DocumentModelListImpl;
import org.renterio.ecm.core.api.security.PermissionProvider;
import org.renterio.ecm.core.api.security.SecurityConstants;

@Operation(id = AsperaPageProvider.ID, category = Constants.CAT_FETCH, label = "PageProvider", description = "Same than page provider but filtering docs on rights")
public class AsperaPageProvider extends DocumentPageProviderOperation {
    public static final String ID = "Aspera.PageProvider";

    @Context
    protected OperationContext context;

    @Context
    protected CoreSession session;

    @Context
    protected PermissionProvider permissionProvider;

    @Param(name = "providerName")
    protected String providerName;

    @Param(name = "currentPageIndex", alias = "page", required = false)
    protected Integer currentPageIndex;

    @Param(name = "pageSize", required = false)
    protected Integer pageSize;

    @Param(name = "queryParams", alias = "searchTerm", required = false)
    protected StringList strParameters;

    @OperationMethod
    public List<DocumentModel> exec() throws OperationException {
        // The fields above hide the parent's fields of the same names, so each value is copied
        // across here. run() reads only the parent's fields and would see them unset without these
        // assignments.
        super.context = context;
        super.session = session;
        super.providerName = providerName;
        super.pageSize = pageSize;
        super.currentPageIndex = currentPageIndex;
        super.strParameters = strParameters;
                
        PaginableDocumentModelListImpl res = run();

        // Each document costs one permission lookup. The permissions known to permissionProvider
        // are narrowed to those granted to the current principal, and the document stays only if
        // READ_WRITE is among them. Filtering happens after the page is fetched, so the returned
        // list can be shorter than pageSize.
        return res.stream()
                .filter(doc ->
                        session.filterGrantedPermissions(session.getPrincipal(), doc.getRef(), Arrays.asList(permissionProvider.getPermissions())).contains(SecurityConstants.READ_WRITE))
                .collect(Collectors.toCollection(DocumentModelListImpl::new));

    }
}
