/*
 * Registers a JSON body writer for the JAX-RS runtime that uses the Swagger library's shared
 * Jackson mapper, so response entities follow that mapper's settings.
 */
package com.welvitro.virtserver.gen.resource.api.v1;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import io.swagger.util.Json;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JacksonJsonProvider extends JacksonJaxbJsonProvider {
    private static ObjectMapper objectMapper = Json.mapper();

    public JacksonJsonProvider() {
        super.setMapper(objectMapper);
    }
}
