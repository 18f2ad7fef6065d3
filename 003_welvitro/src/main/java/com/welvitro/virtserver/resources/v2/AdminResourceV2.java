/*
 * Stops the server on an authorized request. It validates the token, posts a SERVER_STOP audit
 * message, shuts down the HTTP virt engine and then exits the JVM. Only an invalid token is
 * caught, which returns 403; any other exception propagates out of serverShutdown without the exit
 * being reached.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.virtserver.gen.resource.api.v2.AdminApi;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/admin")
public class AdminResourceV2 extends AdminApi
{
    private final ReadyApiEventBus eventBus;
    private final SvpSecurity svpSecurity;
    private final HttpVirtEngine httpVirtEngine;

    @Inject
    public AdminResourceV2(ReadyApiEventBus eventBus, SvpSecurity svpSecurity, HttpVirtEngine httpVirtEngine)
    {
        this.eventBus = eventBus;
        this.svpSecurity  = svpSecurity;
        this.httpVirtEngine = httpVirtEngine;
    }

    @Override
    public Response serverShutdown(final SecurityContext securityContext, final HttpServletRequest request) throws NotFoundException
    {
        try
        {
            svpSecurity.validateToken(request);
            // Posted with post rather than postAsync, and before the engine shuts down, so the
            // event goes out while the server is still running.
            eventBus.post(new AuditMessage(AuditLog.ActivityType.SERVER_STOP, "VirtServer stopped"));
            httpVirtEngine.shutDown();
            // The exit runs on a new thread so that this method can still return its OK response.
            // The JVM ends once that thread calls System.exit(0).
            new Thread(() -> System.exit(0)).start();
            return SvpServerResponse.respond(Response.Status.OK.getStatusCode());
        } catch(InvalidAccessTokenException e)
        {
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(), e.getMessage());

        }
    }
}
