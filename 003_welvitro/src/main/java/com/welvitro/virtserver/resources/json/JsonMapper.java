/*
 * Holds one shared, statically configured Jackson ObjectMapper and offers read and write helpers
 * over readers, writers and streams. The static block registers ISO zoned date-time output and the
 * custom HttpVirtResponse serializer before any helper can run, so every call sees the same setup.
 * Changes made through getMapper alter the mapper for all callers.
 */
package com.welvitro.virtserver.resources.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class JsonMapper {

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        DateTimeFormatter dtf = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        javaTimeModule.addSerializer(
                ZonedDateTime.class,
                new ZonedDateTimeSerializer(dtf));

        mapper.registerModule(javaTimeModule);
        // Makes date values the mapper handles serialize as text rather than numeric timestamps.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        SimpleModule svpModule = new SimpleModule("Svp Module");
        svpModule.addSerializer(HttpVirtResponse.class, new HttpVirtResponseJsonSerializer());
        // getMapper returns the same static field, so this module lands on the mapper configured
        // above.
        getMapper().registerModule(svpModule);
    }

    public static <T> T readObject(Reader reader, Class<T> clazz) throws IOException {
        return mapper.readValue(reader, clazz);
    }

    /**
     * Unchecked cast: T is not checked against the TypeReference, so a mismatch surfaces later as
     * a ClassCastException where the result is used.
     */
    public static <T> T readObject(Reader reader, TypeReference typeReference) throws IOException {
        return (T) mapper.readValue(reader, typeReference);
    }

    public static void writeObject(Writer writer, Object object) throws IOException {
        mapper.writeValue(writer, object);
    }

    /**
     * filters alternates filter id and PropertyFilter, e.g. ("a", f1, "b", f2) adds two filters.
     * An odd count throws ArrayIndexOutOfBoundsException, and a non-filter value throws
     * ClassCastException. The filters apply only to this write, because writer() returns a new
     * ObjectWriter and leaves the shared mapper unchanged.
     */
    public static void writeFilteredObject(Writer writer, Object object, Object... filters) throws IOException {
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        for (int i = 0; i < filters.length; i += 2) {
            filterProvider.addFilter(String.valueOf(filters[i]), (PropertyFilter) filters[i + 1]);
        }
        mapper.writer(filterProvider).writeValue(writer, object);
    }

    public static void writeObject(OutputStream outputStream, Object requestObject) throws IOException {
        mapper.writeValue(outputStream, requestObject);
    }

    /**
     * Same id and filter pairing rule as writeFilteredObject, targeting a stream.
     */
    public static void writeFilteredValue(OutputStream outputStream, Object requestObject, Object... filters) throws IOException {
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        for (int i = 0; i < filters.length; i += 2) {
            filterProvider.addFilter(String.valueOf(filters[i]), (PropertyFilter) filters[i + 1]);
        }
        mapper.writer(filterProvider).writeValue(outputStream, requestObject);
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }
}
