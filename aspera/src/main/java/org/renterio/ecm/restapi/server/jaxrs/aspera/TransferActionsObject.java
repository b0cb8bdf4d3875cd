/*
 * Handles the action sub-resource for one transfer. TransferObject.doAction creates it with the
 * Transfer adapter, which is null for a download without a document, and the action name. Each
 * HTTP verb switches on the action. POST serves download and upload by asking AsperaNodeService
 * for transfer specs, GET returns the document for status, and PUT completes or retries through
 * AsperaService. Any other pairing of verb and action answers 404. A successful spec request moves
 * the transfer to STARTED, when there is one, before the specs are serialized as JSON.
 */
package org.renterio.ecm.restapi.server.jaxrs.aspera;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.AsperaTransferRequests;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;
import com.renterio.aspera.connector.api.entities.AsperaTransferRequest;
import com.renterio.aspera.connector.service.AsperaNodeService;
import com.renterio.aspera.connector.service.AsperaService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.webengine.model.WebObject;
import org.renterio.ecm.webengine.model.impl.AbstractResource;
import org.renterio.ecm.webengine.model.impl.ResourceTypeImpl;
import org.renterio.runtime.api.Framework;

/**
 * JAX-RS Object for Transfer Actions.
 *
 */
@WebObject(type = TransferActionsObject.TYPE)
@Produces(MediaType.APPLICATION_JSON)
public class TransferActionsObject extends AbstractResource<ResourceTypeImpl> {

    public static final String TYPE = "aspera.transfer.action";

    private static final Logger log = LogManager.getLogger(TransferActionsObject.class);

    /**
     * May be null only for the download action, since TransferObject rejects every other action
     * when no document is bound.
     */
    protected Transfer transfer;

    protected CoreSession session;

    /**
     * Limited by TransferObject's path pattern to download, upload, complete, retry or status.
     */
    protected String action;

    protected AsperaService asperaService;

    protected AsperaNodeService nodeService;

    /**
     * Used only to serialize the spec response.
     */
    protected ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void initialize(Object... args) {
        super.initialize(args);
        // Expects the transfer and the action as the first two arguments, in that order; a null
        // transfer still counts toward the length.
        if (args.length < 2) {
            throw new RenterioException("Unable to initialize TransferObject");
        }
        transfer = (Transfer) args[0];
        action = (String) args[1];
        session = ctx.getCoreSession();
        asperaService = Framework.getService(AsperaService.class);
        nodeService = Framework.getService(AsperaNodeService.class);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Object doPostJson(AsperaTransferRequest request) {
        // POST serves only download and upload, so a POST to complete, retry or status answers 404
        // even though the path matched.
        switch (action) {
        case "download":
        case "upload":
            return getAsperaTransferSpec(request);
        default:
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    public Object doGet() {
        switch (action) {
        case "status":
            // Returns the document itself and leaves its JSON form to the framework's writers.
            return Response.ok(transfer.getDocument()).build();
        default:
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @PUT
    public Object doPut() {
        switch (action) {
        case "complete":
            return completeTransfer();
        case "retry":
            return retryTransfer();
        default:
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    protected DocumentModel completeTransfer() {
        // Replies with the document of the Transfer the service returns, not of the field.
        return asperaService.completeTransfer(transfer).getDocument();
    }

    private DocumentModel retryTransfer() {
        return asperaService.retryTransfer(transfer).getDocument();
    }

    /**
     * Requests the Aspera transfer specs for the upload or download action and returns them as JSON. Non-500 errors
     * are returned as a response with their status code and message.
     */
    protected Response getAsperaTransferSpec(AsperaTransferRequest request) {
        try {
            AsperaTransferRequests transferRequest;
            // The default case mirrors doPostJson, so an unsupported action still answers 404 if
            // this method is called from elsewhere.
            switch (action) {
            case "download":
                List<String> transfers = request.getTransfers();
                // Download needs at least one entry in transfers. A missing or empty list raises a
                // RenterioException, which the handler below turns into a response carrying its
                // status code, or rethrows if that code is 500.
                if (transfers == null || transfers.size() <= 0) {
                    throw new RenterioException("Transfers parameter is required for download");
                }
                // Download specs are built from the transfer list alone, with an empty second
                // argument and no transfer id, so they need no transfer document.
                transferRequest = nodeService.getDownloadSpecsRequest(transfers, "");
                break;
            case "upload":
                // Upload reads transfer.getId(), which relies on a bound document; TransferObject
                // guarantees one for upload.
                transferRequest = nodeService.getUploadSpecsRequest(request.getDestinationDir(), request.getTransfers(),
                        transfer.getId());
                break;
            default:
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The action name is passed along with the built request.
            AsperaTransferSpecs specs = Framework.getService(AsperaNodeService.class)
                                                 .executeAsperaTransferSpecsRequest(action, transferRequest);
            // update the transfer state to STARTED
            if (transfer != null) {
                // This line is reached only after the specs were obtained, so this method does not
                // move the transfer to STARTED when the spec request fails.
                transfer.toStarted();
            }
            // The specs are written to a string by a default ObjectMapper, and that string becomes
            // the response body.
            return Response.ok(mapper.writer().writeValueAsString(specs)).build();
        } catch (JsonProcessingException e) {
            // Because this is thrown from a catch clause, the RenterioException handler below does
            // not see it, and it propagates whatever its status.
            throw new RenterioException(e);
        } catch (RenterioException e) {
            // Server Error
            if (e.getStatusCode() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                throw e;
            } else {
                return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
            }
        }
    }

}
