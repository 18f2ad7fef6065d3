/*
 * Reports whether analytics is enabled and, only when it is, the license id of the VirtServer
 * module. The license info is fetched once in the constructor and reused for every request. The
 * enabled flag, by contrast, is read from ConfigurationContainer on each call. A request whose
 * token fails validation gets a 403 and an asynchronous ANALYTICS audit entry with a FAILURE
 * result.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.license.LicenseInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.virtserver.gen.resource.api.v2.AnalyticsApi;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/analytics")
public class AnalyticsResourceV2 extends AnalyticsApi
{

    private final LicenseInfo licenseInfo;
    private final SvpSecurity svpSecurity;
    private final ReadyApiEventBus eventBus;
    private final ConfigurationContainer configurationContainer;

    @Inject
    public AnalyticsResourceV2(LicenseManagerServiceFactory licenseManagerServiceFactory, SvpSecurity svpSecurity, ReadyApiEventBus eventBus,
        ConfigurationContainer configurationContainer)
    {
        // Resolved once at construction; the same LicenseInfo object serves every request this
        // instance handles.
        licenseInfo = licenseManagerServiceFactory.getLicenseManagerServiceForModule(LicensedModule.VirtServer).getLicenseInfo();
        this.svpSecurity = svpSecurity;
        this.eventBus = eventBus;
        this.configurationContainer = configurationContainer;
    }

    @Override
    public Response getAnalyticsInfo(final SecurityContext securityContext, final HttpServletRequest request) throws NotFoundException
    {
        // Only InvalidAccessTokenException is caught; any other exception propagates to the caller
        // without an audit entry.
        try
        {
            this.svpSecurity.validateToken(request);
            // For example, with analytics off the body holds only enabled=false; with it on, it
            // also holds the id key.
            Map<String, Object> info = new HashMap<>();
            boolean analyticsEnabled = configurationContainer.isAnalyticsEnabled();
            info.put("enabled", analyticsEnabled);
            if (analyticsEnabled)
                info.put("id", licenseInfo.getLicenseId());
            return SvpServerResponse.jsonOK(JsonOutput.output(info), 200);
        } catch (final InvalidAccessTokenException e)
        {
            eventBus.postAsync(new AuditMessage(AuditLog.ActivityType.ANALYTICS, "Unauthorized access to analytics info", AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(), e.getMessage());
        }
    }
}
