package org.renterio.ecm.restapi.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.webengine.model.WebContext;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * Platform stand-in: before the routing to the REST objects, each request runs as its Basic-auth user (401 without one), in its own
 * session and transaction, committed once the resource has answered.
 */
@PreMatching
public class RequestFilter implements ContainerRequestFilter, ContainerResponseFilter {

    public static final String CONTEXT = WebContext.class.getName();

    @Override
    public void filter(ContainerRequestContext request) {
        String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        String user = authorization == null || !authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        if (user.isEmpty()) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                                      .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Renterio\"")
                                      .build());
            return;
        }
        request.setProperty(CONTEXT, new WebContext(CoreInstance.openCoreSession(null, user)));
        TransactionHelper.startTransaction();
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        if (request.getProperty(CONTEXT) != null) {
            TransactionHelper.commitOrRollbackTransaction();
        }
    }
}
