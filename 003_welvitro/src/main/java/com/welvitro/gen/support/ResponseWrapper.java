package com.welvitro.gen.support;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Forwards status, entity, metadata, equality and hashing to the wrapped Response, so a wrapper
 * compares equal to anything its wrapped Response compares equal to.
 */
public abstract class ResponseWrapper extends Response {
  private final Response response;

  protected ResponseWrapper(Response response) {
    this.response = response;
  }

  /**
   * Copies every value of every header onto the builder; a null map leaves the builder unchanged.
   */
  protected static Response.ResponseBuilder headers(
      Map<String, List<Object>> headers, Response.ResponseBuilder builder) {
    if (headers != null) {
      for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
        // A header name with several values is added once per value, not replaced.
        for (Object o : entry.getValue()) {
          builder.header(entry.getKey(), o);
        }
      }
      return builder;
    } else {
      return builder;
    }
  }

  public int hashCode() {
    return response.hashCode();
  }

  public int getStatus() {
    return response.getStatus();
  }

  public boolean equals(Object obj) {
    return response.equals(obj);
  }

  public Object getEntity() {
    return response.getEntity();
  }

  public String toString() {
    return response.toString();
  }

  public MultivaluedMap<String, Object> getMetadata() {
    return response.getMetadata();
  }
}
