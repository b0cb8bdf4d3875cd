package org.renterio.ecm.restapi.server;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.RenterioException;

/**
 * Platform stand-in: a RenterioException answers with its status and message.
 */
@Provider
public class RenterioExceptionMapper implements ExceptionMapper<RenterioException> {

    private static final Logger log = LogManager.getLogger(RenterioExceptionMapper.class);

    @Override
    public Response toResponse(RenterioException e) {
        if (e.getStatusCode() >= 500) {
            log.error("Request failed", e);
        }
        return Response.status(e.getStatusCode())
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(Map.of("entity-type", "exception", "status", e.getStatusCode(), "message",
                               String.valueOf(e.getMessage())))
                       .build();
    }
}
