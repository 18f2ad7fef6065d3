/*
 * Produces audit and summary PDF reports for token-checked callers. Both endpoints wrap a call to
 * the overloaded PdfReportGenerator.generatePdf in a ReportCreator lambda and pass it to
 * respondWithReport. That method validates the token before it invokes the lambda, so a rejected
 * caller triggers no report generation. It returns the generated File as the 200 entity, and any
 * exception from either step is mapped by SvpServerResponse.respond.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.PdfApi;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;
import com.welvitro.virtserver.pdf.PdfReportGenerator;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.security.SvpSecurity;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/pdf")
public class ReportResourceV2 extends PdfApi
{
	private final PdfReportGenerator reportGenerator;
	private final SvpSecurity security;

	@Inject
	public ReportResourceV2( SvpSecurity security, PdfReportGenerator reportGenerator )
	{
		this.security = security;
		this.reportGenerator = reportGenerator;
	}

	@Override
	public Response createAuditPDF( PdfAuditData input, SecurityContext securityContext, HttpServletRequest request ) throws NotFoundException
	{
		return respondWithReport( () -> this.reportGenerator.generatePdf( input ), request );
	}

	@Override
	public Response createSummaryPDF( PdfSummaryData input, SecurityContext securityContext, HttpServletRequest request ) throws NotFoundException
	{
		return respondWithReport( () -> this.reportGenerator.generatePdf( input ), request );
	}

	/**
	 * A small functional interface whose method may throw a checked Exception, which is why the
	 * generator calls can be wrapped in a lambda here.
	 */
	private interface ReportCreator
	{
		File createReport() throws Exception;
	}

	private Response respondWithReport( final ReportCreator reportCreator, HttpServletRequest request )
	{
		try
		{
			this.security.validateToken( request );
			File generatedPdf = reportCreator.createReport();
			return Response.ok( generatedPdf ).build();
		}
		catch( Exception e )
		{
			return SvpServerResponse.respond( e );
		}
	}
}
