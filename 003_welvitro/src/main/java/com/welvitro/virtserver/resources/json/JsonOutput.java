/*
 * Produces JAX-RS StreamingOutput bodies whose JSON is written lazily, when the container calls
 * write. output delegates to the shared JsonMapper. The map builders create a fresh ObjectMapper
 * per write with only the ISO date-time setup, so they do not use the shared HttpVirtResponse
 * serializer. flatDeploymentResourceMap also attaches mix-ins that flatten DeploymentSummary and
 * RemoteVirtState into their parent objects.
 */
package com.welvitro.virtserver.resources.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.virtserver.resources.json.mixin.DeploymentSummaryMixIn;
import com.welvitro.virtserver.resources.json.mixin.RemoteVirtStateMixIn;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.StreamingOutput;

public class JsonOutput {

    public static StreamingOutput output(final Object object) {

        return output -> JsonMapper.writeObject(output, object);
    }

    /**
     * Arguments alternate key and value, e.g. ("error", "x") writes {"error":"x"}. An odd count
     * throws ArrayIndexOutOfBoundsException during the write, not when this is called. With a
     * HashMap, key order is not fixed and a repeated key keeps its last value.
     */
    public static StreamingOutput simpleMap(final Object... keyValuePairs) {
        return output -> {
            Map<Object, Object> map = new HashMap<>();
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                map.put(keyValuePairs[i], keyValuePairs[i + 1]);
            }
            final ObjectMapper mapper = new ObjectMapper();
            configureMapper(mapper);
            mapper.writeValue(output, map);
        };
    }

    public static StreamingOutput flatDeploymentResourceMap(final Object... keyValuePairs) {
        return output -> {
            Map<Object, Object> map = new HashMap<>();
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                map.put(keyValuePairs[i], keyValuePairs[i + 1]);
            }
            final ObjectMapper mapper = new ObjectMapper();
            // Mix-ins are set on this per-call mapper only, so the shared JsonMapper and simpleMap
            // output stay unflattened.
            mapper.registerModule(new SimpleModule() {
                @Override
                public void setupModule(SetupContext context) {
                    context.setMixInAnnotations(DeploymentSummary.class, DeploymentSummaryMixIn.class);
                    context.setMixInAnnotations(RemoteVirtState.class, RemoteVirtStateMixIn.class);
                }
            });
            configureMapper(mapper);
            mapper.writeValue(output, map);
        };
    }

    public static StreamingOutput message(String msg) {
        return simpleMap("message", msg);
    }

    /**
     * Throwable.toString includes the exception class name, unlike the error bodies in
     * SvpServerResponse, which carry only getMessage.
     */
    public static StreamingOutput error(Throwable ex) {
        return simpleMap("error", ex.toString());
    }

    private static void configureMapper(ObjectMapper mapper) {
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        DateTimeFormatter dtf = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        javaTimeModule.addSerializer(
                ZonedDateTime.class,
                new ZonedDateTimeSerializer(dtf));

        mapper.registerModule(javaTimeModule);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
