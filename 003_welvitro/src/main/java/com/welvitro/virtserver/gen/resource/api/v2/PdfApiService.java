/*
 * Declares two abstract operations, each taking a request model and the caller's SecurityContext
 * and returning a JAX-RS Response built by a subclass.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class PdfApiService {
    /**
     * Implementations may throw the checked NotFoundException, which reaches the resource method
     * unchanged.
     */
    public abstract Response createAuditPDF(PdfAuditData pdfAuditData,SecurityContext securityContext) throws NotFoundException;
    public abstract Response createSummaryPDF(PdfSummaryData pdfSummaryData,SecurityContext securityContext) throws NotFoundException;
}
