/*
 * Serves the /pdf endpoints that turn a JSON description of an audit log, or of the summary page,
 * into a PDF. Each method accepts only application/json and declares application/pdf as its only
 * output type. It passes the deserialized body with the SecurityContext to a PdfApiService from
 * PdfApiServiceFactory and returns its Response.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.PdfApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/pdf")
@Api(description = "the pdf API")
public class PdfApi  {
   
  private final PdfApiService delegate = PdfApiServiceFactory.getPdfApi();

    @POST
    @Path("/audit")
    @Consumes({ "application/json" })
    @Produces({ "application/pdf" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Creates a PDF of an audit log", response = File.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "A PDF file containing audit log details.", response = File.class) })

    public Response createAuditPDF( @ApiParam(value = "Request body." ,required=true) PdfAuditData body
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.createAuditPDF(body,securityContext);
    }

    /**
     * Same pattern as createAuditPDF, but the body is read as PdfSummaryData.
     */
    @POST
    @Path("/summary")
    @Consumes({ "application/json" })
    @Produces({ "application/pdf" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Creates a PDF of the VirtServer summary page", response = File.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "A PDF file containing a summary of deployed virts.", response = File.class) })

    public Response createSummaryPDF( @ApiParam(value = "Request body." ,required=true) PdfSummaryData body
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.createSummaryPDF(body,securityContext);
    }
}
