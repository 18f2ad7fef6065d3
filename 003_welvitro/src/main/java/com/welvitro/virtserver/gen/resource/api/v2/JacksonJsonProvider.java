/*
 * Registers a JAX-RS JSON body provider whose instances all use Swagger's Json.mapper()
 * ObjectMapper, held in one static field and installed by the constructor.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import io.swagger.util.Json;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({"application/json"})
public class JacksonJsonProvider extends JacksonJaxbJsonProvider {

    private static ObjectMapper mapper = Json.mapper();

    public JacksonJsonProvider(){
        super.setMapper(mapper);
    }
}
