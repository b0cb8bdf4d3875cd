/*
 * Represents one transfer of type "aspera.transfer", which may be bound to a Transfer document
 * passed in by AsperaConnectorRoot. GET returns the bound document and POST creates a new one
 * through AsperaService. PUT updates the auto-completion flag, and files/delete removes paths
 * through AsperaNodeService before returning the reloaded document. Action paths hand the Transfer
 * and the action name to TransferActionsObject. PUT, file deletion and every action except
 * download first check ReadWrite permission on the bound document.
 */
package org.renterio.ecm.restapi.server.jaxrs.aspera;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.entities.AsperaCreateTransferRequest;
import com.renterio.aspera.connector.api.entities.AsperaTransferFiles;
import com.renterio.aspera.connector.service.AsperaNodeService;
import com.renterio.aspera.connector.service.AsperaService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.webengine.model.WebObject;
import org.renterio.ecm.webengine.model.impl.AbstractResource;
import org.renterio.ecm.webengine.model.impl.ResourceTypeImpl;
import org.renterio.runtime.api.Framework;

/**
 * JAX-RS Object for Transfer.
 *
 */
@WebObject(type = TransferObject.TYPE)
@Produces(MediaType.APPLICATION_JSON)
public class TransferObject extends AbstractResource<ResourceTypeImpl> {

    private static final Logger log = LogManager.getLogger(TransferObject.class);

    public static final String TYPE = "aspera.transfer";

    /**
     * Null when the object is built from the plain transfer path.
     */
    protected Transfer transfer;

    protected CoreSession session;

    protected AsperaService asperaService;

    protected AsperaNodeService asperaNodeService;

    @Override
    protected void initialize(Object... args) {
        super.initialize(args);
        asperaService = Framework.getService(AsperaService.class);
        asperaNodeService = Framework.getService(AsperaNodeService.class);
        session = ctx.getCoreSession();
        // Only a single argument binds a document; any other count leaves transfer null instead of
        // failing.
        if (args.length == 1) {
            DocumentModel doc = (DocumentModel) args[0];
            // Documents of any other type are rejected, so the Transfer adapter is obtained only
            // from Transfer documents.
            if (!"Transfer".equals(doc.getType())) {
                throw new RenterioException("Trying to initialize Transfer with document of type: " + doc.getType());
            }
            transfer = doc.getAdapter(Transfer.class);
        }
    }

    @GET
    public Object getTransferDocument() {
        if (transfer != null) {
            return transfer.getDocument();
        } else {
            // Reached on the path with no document, for example GET /aspera/transfer.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Creates a transfer document from the request payload.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Object createTransfer(AsperaCreateTransferRequest request) {
        // Ignores the bound transfer, so POST behaves the same on /transfer and on /transfer/{id}.
        return asperaService.createTransferDocument(ctx.getCoreSession(), request);
    }

    /**
     * Updates the transfer document (HTTP PUT), requiring ReadWrite permission on it.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Object doPut(AsperaCreateTransferRequest request) {
        // Answers 404 before the permission check, because that check needs the document's
        // reference.
        if (transfer == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Check permissions
        if (!session.hasPermission(transfer.getDocument().getRef(), "ReadWrite")) {
            // A caller without ReadWrite permission gets a 401 response here, while doAction
            // throws the same status as an exception.
            log.debug("Unauthorized user {} is trying to update the transfer {}", ctx.getPrincipal().getActingUser(),
                    transfer.getId());
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Only the auto-completion flag from the payload is passed on to the update.
        return asperaService.updateTransferDocument(session, transfer.getId(), request.hasAutoCompletion());
    }

    /**
     * Define actions: {@code /path/to/transfer/{doc_id}/{{action}}}, where {@code action} can be either
     * {@code download}, {@code upload}, {@code complete}, {@code retry} or {@code status}.
     *
     * @param action the kind of actions such as download, upload, complete, retry or status, see above.
     * @return the object that will handle this action.
     */
    @Path("{action:download|upload|complete|retry|status}")
    public Object doAction(@PathParam("action") String action) {
        // Every action but download needs a transfer document
        if (transfer == null && !Transfer.TYPE.DOWNLOAD.equals(Transfer.TYPE.fromName(action))) {
            // fromName maps the action name to a transfer type, and only download may go on
            // without a document; for example, /aspera/transfer/download gives
            // TransferActionsObject a null transfer. This check runs first, so the permission
            // check below never dereferences a null transfer.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Check permissions (ReadWrite is required for every action but download)
        if (!Transfer.TYPE.DOWNLOAD.equals(Transfer.TYPE.fromName(action))
                && !session.hasPermission(transfer.getDocument().getRef(), "ReadWrite")) {
            // Download skips the permission check even when a document is bound.
            log.debug("Unauthorized user {} is trying to perform action {}", ctx.getPrincipal().getActingUser(), action);
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        // The arguments follow the order TransferActionsObject.initialize reads them: transfer
        // first, then action.
        return newObject(TransferActionsObject.TYPE, transfer, action);
    }

    @POST
    @Path("files/delete/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Object doDeletion(AsperaTransferFiles transfers) {
        if (transfer == null) {
            // Answers 404 before the permission check, which needs the document's reference.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Check permissions
        if (!session.hasPermission(transfer.getDocument().getRef(), "ReadWrite")) {
            log.debug("Unauthorized user {} is trying to delete file(s) {}", ctx.getPrincipal().getActingUser(),
                    transfers);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Requires a non-null payload, because getPaths is called on it directly.
        asperaNodeService.delete(session, transfer.getId(), transfers.getPaths());

        // Reloads the document by id rather than returning the model held since initialize, so the
        // response shows the stored state after the deletion.
        return session.getDocument(new IdRef(transfer.getId()));
    }

}
