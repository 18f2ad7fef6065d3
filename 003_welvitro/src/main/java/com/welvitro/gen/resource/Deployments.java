/*
 * Declares the JAX-RS contract for the deployments resource. Each abstract method binds an HTTP
 * verb and a path under deployments to a handler whose body lives in an implementing class, and
 * the servlet request, the Authorization header and any path or query values are injected as its
 * arguments. The nested classes are per-operation response builders: a handler calls one of their
 * static factories to get a Response with the status, and optionally the JSON stream, that its
 * operation uses. The factories keep no state and call nothing else declared here, so they can be
 * used in any order.
 */
package com.welvitro.gen.resource;

import com.welvitro.gen.support.ResponseWrapper;

import java.io.InputStream;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Every method below inherits this segment, so a template such as {deploymentID} resolves to
 * deployments/<id>, relative to the application's base path under JAX-RS rules.
 */
@Path("deployments")
public interface Deployments
{

  @POST
  @Produces("application/json")
  Response postDeployments(
      @Context HttpServletRequest request,
      @HeaderParam("Content-Type") String contentType,
      @HeaderParam("Authorization") String Authorization,
      @QueryParam("virtID") String virtID,
      InputStream data
  ) throws Exception;

  /**
   * Lists deployments. Only the Authorization header is passed, and it arrives as null when the
   * client sends none, so the implementation has to handle that case itself.
   */
  @GET
  @Produces("application/json")
  Response getDeployments(
      @Context HttpServletRequest request,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

  /**
   * The GET, PUT and DELETE here share the same path template and are told apart only by HTTP
   * verb, so each must keep a distinct verb for routing to stay unambiguous.
   */
  @GET
  @Path("{deploymentID}")
  @Produces("application/json")
  Response getDeploymentsByDeploymentID(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

  @PUT
  @Path("{deploymentID}")
  @Produces("application/json")
  Response putDeploymentsByDeploymentID(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Content-Type") String contentType,
      @HeaderParam("Authorization") String Authorization,
      @DefaultValue("false")@QueryParam("overridePort") boolean overridePort,
      InputStream data
  ) throws Exception;

  /**
   * No body parameter is declared, so the deployment is identified only by the path, and the
   * caller only by the Authorization header.
   */
  @DELETE
  @Path("{deploymentID}")
  @Produces("application/json")
  Response deleteDeploymentsByDeploymentID(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

  /**
   * Fetches the virt sub-resource of one deployment; like the other GETs, it reads no request
   * body.
   */
  @GET
  @Path("{deploymentID}/virt")
  @Produces("application/json")
  Response getDeploymentsByDeploymentIDVirt(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

  /**
   * Returns the transaction log of one deployment; deploymentID is the only selector, with no
   * paging or filter parameters.
   */
  @GET
  @Path("{deploymentID}/transaction-log")
  @Produces("application/json")
  Response getDeploymentsByDeploymentIDTransactionLog(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

  @PUT
  @Path("{deploymentID}/metadata")
  @Consumes("application/json")
  @Produces("application/json")
  Response putDeploymentsByDeploymentIDMetadata(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization,
      Reader data
  ) throws Exception;

  /**
   * Takes the body as raw bytes, but unlike the POST and the main PUT it receives no Content-Type
   * argument; the implementation can read that header only through request.
   */
  @PUT
  @Path("{deploymentID}/start")
  @Produces("application/json")
  Response putDeploymentsByDeploymentIDStart(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization,
      InputStream data
  ) throws Exception;

  /**
   * Mirrors the start operation: same parameters, raw body, and no Content-Type argument.
   */
  @PUT
  @Path("{deploymentID}/stop")
  @Produces("application/json")
  Response putDeploymentsByDeploymentIDStop(
      @Context HttpServletRequest request,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization,
      InputStream data
  ) throws Exception;

  /**
   * Path parameters bind by name, not by position, so listing timestamp before deploymentID is
   * harmless. timestamp stays a String, which leaves its format and parsing to the implementation.
   */
  @GET
  @Path("{deploymentID}/results/log/{timestamp}")
  @Produces("application/json")
  Response getDeploymentsByDeploymentIDResultsLogByTimestamp(
      @Context HttpServletRequest request,
      @PathParam("timestamp") String timestamp,
      @PathParam("deploymentID") String deploymentID,
      @HeaderParam("Authorization") String Authorization
  ) throws Exception;

	/**
	 * Builder for the delete operation. The private constructor means instances come only from
	 * these factories, and each factory builds a fresh Response and passes it to the
	 * ResponseWrapper constructor.
	 */
	class DeleteDeploymentsByDeploymentIDResponse extends ResponseWrapper {
		private DeleteDeploymentsByDeploymentIDResponse(Response response) {
			super(response);
		}

		/**
		 * Sets status 200 and Content-Type application/json. The StreamingOutput is not run here;
		 * it writes when the runtime serializes the entity.
		 */
		public static DeleteDeploymentsByDeploymentIDResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new DeleteDeploymentsByDeploymentIDResponse(rb.entity(data).build());
		}

		/**
		 * A bare 404 with no entity, so no Content-Type is set.
		 */
		public static DeleteDeploymentsByDeploymentIDResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new DeleteDeploymentsByDeploymentIDResponse(rb.build());
		}

		/**
		 * A bare 500 with no body; any error detail would need respond(500, data) instead.
		 */
		public static DeleteDeploymentsByDeploymentIDResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new DeleteDeploymentsByDeploymentIDResponse(rb.build());
		}

		/**
		 * Covers codes that have no named factory, for example respond(403) yields an empty 403.
		 * Response.status throws IllegalArgumentException for codes outside 100 to 599.
		 */
		public static DeleteDeploymentsByDeploymentIDResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new DeleteDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static DeleteDeploymentsByDeploymentIDResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new DeleteDeploymentsByDeploymentIDResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for fetching one deployment, with the same five factories as the delete builder: 200
	 * JSON, 404, 500 and the two respond overloads.
	 */
	class GetDeploymentsByDeploymentIDResponse extends ResponseWrapper {
		private GetDeploymentsByDeploymentIDResponse(Response response) {
			super(response);
		}

		public static GetDeploymentsByDeploymentIDResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new GetDeploymentsByDeploymentIDResponse(rb.entity(data).build());
		}

		public static GetDeploymentsByDeploymentIDResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new GetDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new GetDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the timestamped results log, with the same five factories.
	 */
	class GetDeploymentsByDeploymentIDResultsLogByTimestampResponse extends ResponseWrapper {
		private GetDeploymentsByDeploymentIDResultsLogByTimestampResponse(Response response) {
			super(response);
		}

		public static GetDeploymentsByDeploymentIDResultsLogByTimestampResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new GetDeploymentsByDeploymentIDResultsLogByTimestampResponse(rb.entity(data).build());
		}

		public static GetDeploymentsByDeploymentIDResultsLogByTimestampResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new GetDeploymentsByDeploymentIDResultsLogByTimestampResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDResultsLogByTimestampResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new GetDeploymentsByDeploymentIDResultsLogByTimestampResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDResultsLogByTimestampResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDResultsLogByTimestampResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDResultsLogByTimestampResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDResultsLogByTimestampResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the transaction log, with the same five factories.
	 */
	class GetDeploymentsByDeploymentIDTransactionLogResponse extends ResponseWrapper {
		private GetDeploymentsByDeploymentIDTransactionLogResponse(Response response) {
			super(response);
		}

		public static GetDeploymentsByDeploymentIDTransactionLogResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new GetDeploymentsByDeploymentIDTransactionLogResponse(rb.entity(data).build());
		}

		public static GetDeploymentsByDeploymentIDTransactionLogResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new GetDeploymentsByDeploymentIDTransactionLogResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDTransactionLogResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new GetDeploymentsByDeploymentIDTransactionLogResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDTransactionLogResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDTransactionLogResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDTransactionLogResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDTransactionLogResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the virt sub-resource, with the same five factories.
	 */
	class GetDeploymentsByDeploymentIDVirtResponse extends ResponseWrapper {
		private GetDeploymentsByDeploymentIDVirtResponse(Response response) {
			super(response);
		}

		public static GetDeploymentsByDeploymentIDVirtResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new GetDeploymentsByDeploymentIDVirtResponse(rb.entity(data).build());
		}

		public static GetDeploymentsByDeploymentIDVirtResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new GetDeploymentsByDeploymentIDVirtResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDVirtResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new GetDeploymentsByDeploymentIDVirtResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDVirtResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDVirtResponse(rb.build());
		}

		public static GetDeploymentsByDeploymentIDVirtResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsByDeploymentIDVirtResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the list operation, which has no notFound or internalServerError factory; those
	 * statuses go through respond, for example respond(500).
	 */
	class GetDeploymentsResponse extends ResponseWrapper {
		private GetDeploymentsResponse(Response response) {
			super(response);
		}

		public static GetDeploymentsResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new GetDeploymentsResponse(rb.entity(data).build());
		}

		public static GetDeploymentsResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsResponse(rb.build());
		}

		public static GetDeploymentsResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new GetDeploymentsResponse(rb.entity(data).build());
		}
	}

	class PostDeploymentsResponse extends ResponseWrapper {
		private PostDeploymentsResponse(Response response) {
			super(response);
		}

		/**
		 * Success here is 201 rather than 200, again with the application/json type set
		 * explicitly.
		 */
		public static PostDeploymentsResponse jsonCreated(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(201).type("application/json");
			return new PostDeploymentsResponse(rb.entity(data).build());
		}

		/**
		 * Besides the respond overloads, this is the only error factory for creation; respond(404)
		 * or respond(400) cover anything else.
		 */
		public static PostDeploymentsResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new PostDeploymentsResponse(rb.build());
		}

		public static PostDeploymentsResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PostDeploymentsResponse(rb.build());
		}

		public static PostDeploymentsResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PostDeploymentsResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the metadata update. It adds preconditionFailed to the usual set; only this
	 * builder and the start builder offer it.
	 */
	class PutDeploymentsByDeploymentIDMetadataResponse extends ResponseWrapper {
		private PutDeploymentsByDeploymentIDMetadataResponse(Response response) {
			super(response);
		}

		/**
		 * Status 412 with no entity.
		 */
		public static PutDeploymentsByDeploymentIDMetadataResponse preconditionFailed() {
			Response.ResponseBuilder rb = Response.status(412);
			return new PutDeploymentsByDeploymentIDMetadataResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDMetadataResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new PutDeploymentsByDeploymentIDMetadataResponse(rb.entity(data).build());
		}

		public static PutDeploymentsByDeploymentIDMetadataResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new PutDeploymentsByDeploymentIDMetadataResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDMetadataResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new PutDeploymentsByDeploymentIDMetadataResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDMetadataResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDMetadataResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDMetadataResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDMetadataResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the main PUT, with the standard five factories and no 412.
	 */
	class PutDeploymentsByDeploymentIDResponse extends ResponseWrapper {
		private PutDeploymentsByDeploymentIDResponse(Response response) {
			super(response);
		}

		public static PutDeploymentsByDeploymentIDResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new PutDeploymentsByDeploymentIDResponse(rb.entity(data).build());
		}

		public static PutDeploymentsByDeploymentIDResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new PutDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new PutDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the start operation, with the same six factories as the metadata builder,
	 * including 412.
	 */
	class PutDeploymentsByDeploymentIDStartResponse extends ResponseWrapper {
		private PutDeploymentsByDeploymentIDStartResponse(Response response) {
			super(response);
		}

		/**
		 * Status 412 with no body, the same shape as the metadata builder's version.
		 */
		public static PutDeploymentsByDeploymentIDStartResponse preconditionFailed() {
			Response.ResponseBuilder rb = Response.status(412);
			return new PutDeploymentsByDeploymentIDStartResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStartResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new PutDeploymentsByDeploymentIDStartResponse(rb.entity(data).build());
		}

		public static PutDeploymentsByDeploymentIDStartResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new PutDeploymentsByDeploymentIDStartResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStartResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new PutDeploymentsByDeploymentIDStartResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStartResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDStartResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStartResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDStartResponse(rb.entity(data).build());
		}
	}

	/**
	 * Builder for the stop operation. Unlike start, it has no preconditionFailed factory, so a 412
	 * here has to come from respond(412).
	 */
	class PutDeploymentsByDeploymentIDStopResponse extends ResponseWrapper {
		private PutDeploymentsByDeploymentIDStopResponse(Response response) {
			super(response);
		}

		public static PutDeploymentsByDeploymentIDStopResponse jsonOK(StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(200).type("application/json");
			return new PutDeploymentsByDeploymentIDStopResponse(rb.entity(data).build());
		}

		public static PutDeploymentsByDeploymentIDStopResponse notFound() {
			Response.ResponseBuilder rb = Response.status(404);
			return new PutDeploymentsByDeploymentIDStopResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStopResponse internalServerError() {
			Response.ResponseBuilder rb = Response.status(500);
			return new PutDeploymentsByDeploymentIDStopResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStopResponse respond(int code) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDStopResponse(rb.build());
		}

		public static PutDeploymentsByDeploymentIDStopResponse respond(int code, StreamingOutput data) {
			Response.ResponseBuilder rb = Response.status(code);
			return new PutDeploymentsByDeploymentIDStopResponse(rb.entity(data).build());
		}
	}
}
