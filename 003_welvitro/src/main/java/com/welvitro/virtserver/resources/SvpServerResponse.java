/*
 * Builds JAX-RS Responses for the resource layer, either from a status and entity or by mapping a
 * caught exception to a status and JSON body. Bodies from JsonOutput are StreamingOutput, so the
 * JSON is written only when the container sends the response.
 */
package com.welvitro.virtserver.resources;

import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.SvpPortException;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.InvalidAccessTokenException;

import java.io.InputStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvpServerResponse {

    private static final Logger logger = LoggerFactory.getLogger(SvpServerResponse.class);

    public static Response respond(int status, StreamingOutput entity) {
        return Response.status(status).entity(entity).build();
    }

    public static Response respond(int status) {
        // The cast picks the StreamingOutput overload; a bare null would be ambiguous with
        // respond(int, String) and would not compile.
        return respond(status, (StreamingOutput) null);
    }

    public static Response respond(Exception ex) {
        // Branches are tested top to bottom and the first match wins. For example, a
        // DeploymentNotFoundException reaches the ResourceNotFoundException branch and gives 404
        // with no body, and a SvpPortException is caught before the SvpException test.
        if (ex instanceof IllegalArgumentException) {
            return respond(400, JsonOutput.message(ex.getMessage()));
        } else if (ex instanceof InvalidAccessTokenException) {
            return respond(403);
        } else if (ex instanceof ResourceNotFoundException) {
            return respond(404);
        } else if (ex instanceof SvpPortException) {
            return respond(409, JsonOutput.simpleMap("error", ex.getMessage()));
        } else if (ex instanceof SvpException) {
            return respond(501, JsonOutput.simpleMap("error", ex.getMessage()));
        } else {
            // Only exceptions outside the listed types are logged, with stack trace; a null
            // message is still put in the map and written as a JSON null.
            logger.error(ex.getMessage(), ex);
            return respond(500, JsonOutput.simpleMap("error", ex.getMessage()));
        }
    }

    public static Response respond(int status, InputStream entity, String contentType) {
        return Response.status(status).entity(entity).type(contentType).build();
    }

    public static Response jsonOK(StreamingOutput entity) {
        return jsonOK(entity, 200);

    }

    public static Response jsonOK(StreamingOutput entity, int status) {
        Response.ResponseBuilder responseBuilder = Response.status(status).header("Content-Type", MediaType.APPLICATION_JSON);
        responseBuilder.entity(entity);
        return responseBuilder.build();
    }

    public static Response respond(int status, String message) {
        return respond(status, JsonOutput.message(message));
    }
}
