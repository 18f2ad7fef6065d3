/*
 * Declares the JAX-RS contract for a read-only activity-log endpoint under info, plus a builder
 * whose static factories produce its Response. The handler body lives in an implementing class and
 * receives the servlet request and the raw Authorization header, which is null when absent.
 */
package com.welvitro.gen.resource;

import com.welvitro.gen.support.ResponseWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("info")
public interface Info
{

  @GET
  @Path("activity-log")
  @Produces("application/json")
  Response getInfoActivityLog(
      @Context HttpServletRequest request,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

	/**
	 * Only 200 JSON and the respond overloads are offered; a 404 or 500 goes through respond, for
	 * example respond(500).
	 */
	class GetInfoActivityLogResponse extends ResponseWrapper {
		private GetInfoActivityLogResponse(Response response) {
			super(response);
		}

		public static GetInfoActivityLogResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new GetInfoActivityLogResponse(rb.entity(data).build());
		}

		public static GetInfoActivityLogResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetInfoActivityLogResponse(rb.build());
		}

		public static GetInfoActivityLogResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetInfoActivityLogResponse(rb.entity(data).build());
		}
	}
}
