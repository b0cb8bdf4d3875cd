package org.renterio.ecm.restapi.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.webengine.model.WebContext;
import org.renterio.ecm.webengine.model.impl.AbstractResource;
import org.renterio.runtime.api.Framework;

/**
 * Platform stand-in: the root of /api/v1. It routes {type} to the REST object of that type,
 * automation/{operationId} to the automation service and id/{docId} to the document endpoint.
 */
@Path("/")
public class ApiRoot {

    protected final ObjectMapper mapper = new ObjectMapper();

    @Context
    protected ContainerRequestContext request;

    protected WebContext getContext() {
        return (WebContext) request.getProperty(RequestFilter.CONTEXT);
    }

    @Path("{type}")
    public Object getObject(@PathParam("type") String type) {
        return AbstractResource.newObject(getContext(), type);
    }

    /** Runs an operation with the body's "input" (an id or a path) and "params". */
    @POST
    @Path("automation/{operationId}")
    public Response runOperation(@PathParam("operationId") String operationId, String body) throws Exception {
        JsonNode json = body == null || body.isBlank() ? mapper.createObjectNode() : mapper.readTree(body);
        Map<String, Object> params = json.has("params") ? mapper.convertValue(json.get("params"), Map.class) : Map.of();
        try (OperationContext context = new OperationContext(getContext().getCoreSession())) {
            if (json.hasNonNull("input")) {
                context.setInput(json.get("input").asText());
            }
            Object result = Framework.getService(AutomationService.class).run(context, operationId, params);
            if (result instanceof Blob) {
                return Response.ok(result, ((Blob) result).getMimeType()).build();
            }
            return Response.ok(result, result instanceof String ? MediaType.TEXT_PLAIN_TYPE : MediaType.APPLICATION_JSON_TYPE)
                           .build();
        } catch (OperationException e) {
            throw new RenterioException(e);
        }
    }

    @GET
    @Path("id/{docId}")
    public Response getDocument(@PathParam("docId") String docId) {
        return Response.ok(getContext().getCoreSession().getDocument(new IdRef(docId)), MediaType.APPLICATION_JSON_TYPE)
                       .build();
    }

    /** Sets the body's "properties" on the document and saves it. */
    @PUT
    @Path("id/{docId}")
    public Response updateDocument(@PathParam("docId") String docId, String body) throws Exception {
        CoreSession session = getContext().getCoreSession();
        DocumentModel doc = session.getDocument(new IdRef(docId));
        Map<String, Serializable> properties = mapper.convertValue(mapper.readTree(body).get("properties"), Map.class);
        properties.forEach(doc::setPropertyValue);
        return Response.ok(session.saveDocument(doc), MediaType.APPLICATION_JSON_TYPE).build();
    }
}
