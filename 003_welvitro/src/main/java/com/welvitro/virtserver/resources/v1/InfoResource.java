/*
 * Serves the v1.1 activity log. After the request's token passes validation, it returns the
 * v1-format audit info from AuditDAO as JSON, passing the maximum count read from server
 * configuration.
 */
package com.welvitro.virtserver.resources.v1;

import com.google.inject.Inject;
import com.welvitro.virtserver.VirtServerConfiguration;
import com.welvitro.virtserver.dao.AuditDAO;
import com.welvitro.virtserver.gen.resource.api.v1.InfoApi;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.SvpSecurity;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1.1/info")
public class InfoResource extends InfoApi {

    private static final Logger log = LoggerFactory.getLogger(InfoResource.class);

    private final AuditDAO auditDAO;
    private final SvpSecurity svpSecurity;
    /**
     * Static, so all instances share it; each constructor call overwrites it with
     * getMaxActivityLog from the configuration passed in.
     */
    private static int maxActivityLogCount;

    @Inject
    public InfoResource(AuditDAO auditDAO, VirtServerConfiguration configuration, SvpSecurity svpSecurity) {

        this.auditDAO = auditDAO;
        this.svpSecurity = svpSecurity;

        maxActivityLogCount = configuration.getMaxActivityLog();
        log.debug("Initialized Info resource with maxActivityLogCount " + maxActivityLogCount);
    }

    @Override
    public Response getActivityLog(SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {

        // Any exception, a failed token check included, becomes a response through
        // SvpServerResponse.respond instead of being thrown.
        try {
            svpSecurity.validateToken(request);
            return SvpServerResponse.jsonOK(JsonOutput.output(auditDAO.getV1AuditInfo(maxActivityLogCount)));
        } catch (Exception e) {

            return SvpServerResponse.respond(e);
        }
    }

}
