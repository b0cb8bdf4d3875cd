/*
 * Forwards the action, time bound, tags and count to the node service and returns its transfer
 * listing as a blob, without reading or changing it.
 */
package com.renterio.aspera.connector.operations;

import com.renterio.aspera.connector.service.AsperaNodeService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.Blob;
import org.renterio.runtime.api.Framework;

@Operation(id = QueryTransfers.ID, category = "Aspera", label = "Query Transfers", description = "Query Aspera for download or upload transfers")
public class QueryTransfers {

    private final Log log = LogFactory.getLog(QueryTransfers.class);

    public static final String ID = "Aspera.QueryTransfers";

    @Param(name = "action")
    public String action = "upload";

    @Param(name = "after_time", required = false)
    public String afterTime;

    @Param(name = "count", required = false)
    public int count;

    @Param(name = "tags", required = false)
    public String tags;

    @OperationMethod
    public Blob queryTransfers() {
        AsperaNodeService asperaNodeService = Framework.getService(AsperaNodeService.class);
        // The argument order differs from the field order: tags comes before count.
        return asperaNodeService.getAsperaTransfersAsBlob(action, afterTime, tags, count);
    }
}
