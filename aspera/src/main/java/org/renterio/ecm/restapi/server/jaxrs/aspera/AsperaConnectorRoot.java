/*
 * Serves as the JSON root resource of type "aspera" and routes transfer paths to "aspera.transfer"
 * objects. A path segment shaped like a UUID is looked up as a document id in the caller's core
 * session, and the document it finds is passed to the transfer object. A bare "transfer" path
 * yields a transfer object with no document, which that object uses for creation and for
 * downloads. The AsperaService is looked up in initialize and kept in a field.
 */
package org.renterio.ecm.restapi.server.jaxrs.aspera;

import com.renterio.aspera.connector.service.AsperaService;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.webengine.model.Resource;
import org.renterio.ecm.webengine.model.WebObject;
import org.renterio.ecm.webengine.model.impl.AbstractResource;
import org.renterio.ecm.webengine.model.impl.ResourceTypeImpl;
import org.renterio.runtime.api.Framework;

/**
 * Root Object for Aspera Connector.
 *
 */
@WebObject(type = "aspera")
@Produces(MediaType.APPLICATION_JSON)
public class AsperaConnectorRoot extends AbstractResource<ResourceTypeImpl> {

    private static final Logger log = LogManager.getLogger(AsperaConnectorRoot.class);

    protected AsperaService asperaService;

    @Override
    protected void initialize(Object... args) {
        asperaService = Framework.getService(AsperaService.class);
    }

    /**
     * Get the resource of an existing transfer document.
     */
    @Path("transfer/{transferId: \\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}}")
    public Resource getTransfer(@PathParam("transferId") String transferId) {
        // An empty id falls back to a transfer resource with no document, the same result as the
        // plain transfer path.
        if (StringUtils.isNotEmpty(transferId)) {
            CoreSession session = ctx.getCoreSession();
            DocumentRef documentRef = new IdRef(transferId);
            // Existence is checked first, so a missing id answers 404 before getDocument is
            // reached.
            if (!session.exists(documentRef)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            DocumentModel transfer = session.getDocument(documentRef);

            // The title is passed as a method reference, so log4j reads it only when debug logging
            // is enabled.
            log.debug("'/aspera/transfer' called - {} has been fetched or created", transfer::getTitle);
            // fetch the transfer document
            return newObject("aspera.transfer", transfer);
        } else {
            // user wants to create a new Aspera transfer
            return transfer();
        }
    }

    /**
     * Get a transfer resource without a transfer document.
     */
    @Path("transfer")
    public Resource transfer() {
        // No arguments are passed, so TransferObject.initialize leaves its transfer null.
        return newObject("aspera.transfer");
    }

}
