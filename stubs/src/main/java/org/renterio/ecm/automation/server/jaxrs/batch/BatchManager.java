package org.renterio.ecm.automation.server.jaxrs.batch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;

/**
 * Stand-in for the host's batch manager: the handlers that the "batchHandlers" extension point
 * registers ({@code <batchHandler name="…" class="…"><property name="…">value</property></batchHandler>}),
 * each made, named and initialized at start, and the open batches, kept in memory.
 */
public class BatchManager {

    private static final Logger log = LogManager.getLogger(BatchManager.class);

    protected final Map<String, BatchHandler> handlers = new LinkedHashMap<>();

    protected final Map<String, Batch> batches = new ConcurrentHashMap<>();

    /** A handler that fails to start is logged and left out. */
    public BatchManager() {
        for (Element contribution : Framework.getExtensions("batchHandlers")) {
            String name = contribution.getAttribute("name");
            try {
                BatchHandler handler = Framework.newInstance(contribution.getAttribute("class"));
                handler.name = name;
                handler.initialize(Framework.getProperties(contribution));
                handlers.put(name, handler);
            } catch (RuntimeException e) {
                log.error("Unable to start the batch handler {}", name, e);
            }
        }
    }

    /** The handler of that name, or null. */
    public BatchHandler getHandler(String name) {
        return handlers.get(name);
    }

    /** A new batch of the named handler. */
    public Batch initBatch(String handlerName) {
        BatchHandler handler = getHandler(handlerName);
        if (handler == null) {
            throw new IllegalArgumentException("No such batch handler: " + handlerName);
        }
        return handler.newBatch(null);
    }

    /** Keeps the batch, unless one of that key is open: that one is returned. */
    protected Batch register(Batch batch) {
        return batches.computeIfAbsent(batch.getKey(), k -> batch);
    }

    /** The open batch of that key, or null. */
    public Batch getBatch(String key) {
        return key == null ? null : batches.get(key);
    }

    /** Drops the batch; the blobs stay in their provider. */
    public void clean(String key) {
        batches.remove(key);
    }

    /**
     * Runs the operation with the batch's blob at that file index as input, in the context (a new
     * one on the session when null). A failed run is thrown as a RenterioException: no checked
     * exception, as the callers expect.
     */
    public Object execute(String batchId, String fileIndex, String operationId, CoreSession session,
            OperationContext ctx, Map<String, ?> params) {
        Batch batch = getBatch(batchId);
        if (batch == null) {
            throw new RenterioException("No such batch: " + batchId, 404);
        }
        Blob blob = batch.getBlob(fileIndex);
        if (blob == null) {
            throw new RenterioException("Batch " + batchId + " has no file at index " + fileIndex, 404);
        }
        OperationContext context = ctx != null ? ctx : new OperationContext(session);
        context.setInput(blob);
        try {
            return Framework.getService(AutomationService.class).run(context, operationId, params);
        } catch (OperationException e) {
            throw new RenterioException("Operation " + operationId + " failed on batch " + batchId, e);
        }
    }
}
