package com.welvitro.swagger.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;

/**
 * Helpers for OpenAPI 3 definitions.
 */
public class OpenAPIUtils {

    /**
     * Text of an example value for a media type: text is returned as given; any other value is
     * written as YAML for a YAML media type and as pretty JSON otherwise.
     */
    public static String extractStringFromExampleObject(String mediaType, Object example) {
        if (example instanceof String) {
            return (String) example;
        }
        // A textual node is returned bare. Serializing it would add quotes, giving "abc" instead
        // of abc.
        if (example instanceof JsonNode && ((JsonNode) example).isTextual()) {
            return ((JsonNode) example).asText();
        }
        try {
            // Any media type containing yaml in any case matches, for example application/x-yaml.
            if (mediaType != null && mediaType.toLowerCase().contains("yaml")) {
                return Yaml.pretty().writeValueAsString(example);
            }
            return Json.pretty().writeValueAsString(example);
        } catch (JsonProcessingException e) {
            return String.valueOf(example);
        }
    }
}
