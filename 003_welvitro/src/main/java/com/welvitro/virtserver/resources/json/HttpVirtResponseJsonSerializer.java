/*
 * Jackson serializer that writes a recorded HTTP exchange as one object with a "request" part
 * (timestamp, method, uri, headers, body) and a "response" part (status, timeTaken, headers,
 * body). serialize opens the outer object, then each private helper writes a field name and its
 * value into the same generator. The helpers therefore only work between a matching start and end
 * call. Bodies go through writeBinary, which Jackson emits as Base64 text.
 */
package com.welvitro.virtserver.resources.json;

import com.eviware.soapui.support.types.StringToStringMap;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class HttpVirtResponseJsonSerializer extends JsonSerializer<HttpVirtResponse> {
    @Override
    public void serialize(HttpVirtResponse value, JsonGenerator gen, SerializerProvider provider) throws
            IOException {
        HttpVirtRequest vreq = value.getVirtRequest();

        gen.writeStartObject();

        writeRequest(gen, vreq);
        writeResponse(value, gen);


        gen.writeEndObject();
    }

    private void writeResponse(HttpVirtResponse value, JsonGenerator gen) throws IOException {
        gen.writeFieldName("response");
        gen.writeStartObject();
        writeLongField(gen, "status", value.getStatusCode());
        writeLongField(gen, "timeTaken", value.getTimeTaken());

        writeHeaders(gen, value.getResponseHeaders());

        gen.writeFieldName("body");
        gen.writeBinary(value.getResponseBody());

        gen.writeEndObject();
    }

    private void writeRequest(JsonGenerator gen, HttpVirtRequest vreq) throws IOException {
        gen.writeFieldName("request");
        gen.writeStartObject();

        gen.writeFieldName("timestamp");
        // The epoch-millisecond timestamp is formatted with SimpleDateFormat's default pattern,
        // locale and time zone, so the same exchange gives different text on differently
        // configured hosts.
        gen.writeString(new SimpleDateFormat().format(new Date(vreq.getTimestamp())));

        writeStringField(gen, "method", vreq.getMethod());
        writeStringField(gen, "uri", vreq.getUri());
        writeHeaders(gen, vreq.getRequestHeaders());

        gen.writeFieldName("body");
        gen.writeBinary(vreq.getRequestBody());

        gen.writeEndObject();
    }

    private void writeLongField(JsonGenerator gen, String fieldName, long value) throws IOException {
        gen.writeFieldName(fieldName);
        gen.writeNumber(value);

    }

    private void writeHeaders(JsonGenerator gen, StringToStringMap headers) throws IOException {
        gen.writeFieldName("headers");
        gen.writeStartArray();
        // Each header becomes a {"name", "value"} object in key-set iteration order; an empty map
        // yields an empty array.
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            gen.writeStartObject();
            writeStringField(gen, "name", key);
            writeStringField(gen, "value", headers.get(key));
            gen.writeEndObject();
        }
        gen.writeEndArray();

    }

    private void writeStringField(JsonGenerator gen, String fieldName, String value) throws IOException {
        gen.writeFieldName(fieldName);
        gen.writeString(value);
    }
}
