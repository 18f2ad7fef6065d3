/*
 * Handles the v2 calls that build audit and summary PDFs from PdfAuditData and PdfSummaryData
 * bodies. Both return a new HTTP 200 reply whose entity is an ApiResponseMessage from 4 and
 * "magic!", not PDF content.
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.PdfApiService;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class PdfApiServiceImpl extends PdfApiService {

    @Override
    public Response createAuditPDF(PdfAuditData pdfAuditData, SecurityContext securityContext) throws NotFoundException {
        // The PdfAuditData body is not read, so a null body gets the same reply.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response createSummaryPDF(PdfSummaryData pdfSummaryData, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
