/*
 * Exposes the server's runtime settings. One endpoint returns all options from
 * ConfigurationContainer, and two update endpoints change the general settings and the HAR log
 * retention settings. Both update methods follow the same pattern. They validate the token to get
 * the username, apply each parameter that is not null, and build a message of old and new values.
 * They then post a ConfigUpdatedMessage with SUCCESS or FAILURE. If no parameter is supplied,
 * nothing changes and the caller gets an IllegalArgumentException response. Audit events here are
 * posted with postAsync.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.servicev.event.ConfigUpdatedMessage;
import com.welvitro.virtserver.gen.resource.api.v2.ConfigApi;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/config")
public class ConfigResourceV2 extends ConfigApi
{

    private final ConfigurationContainer configurationContainer;
    private final SvpSecurity svpSecurity;
    private final ReadyApiEventBus eventBus;

    @Inject
    public ConfigResourceV2(ConfigurationContainer configurationContainer, SvpSecurity svpSecurity, ReadyApiEventBus eventBus)
    {
        this.configurationContainer = configurationContainer;
        this.svpSecurity = svpSecurity;
        this.eventBus = eventBus;
    }

    @Override
    public Response getConfigItems(final SecurityContext securityContext, final HttpServletRequest request) throws NotFoundException
    {
        try
        {
            svpSecurity.validateToken(request);
            return SvpServerResponse.jsonOK(JsonOutput.output(configurationContainer.getAllOptions()), Response.Status.OK.getStatusCode());

        } catch (Exception e)
        {
            // Recorded under the CONFIG_UPDATE activity type, the same type the updates use, for
            // any exception including a failed token check.
            eventBus.postAsync(new AuditMessage(AuditLog.ActivityType.CONFIG_UPDATE, "Could not get configuration", AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    public Response updateConfigItem(final Integer maxTransactionLog, final Boolean enableHarLog, final Boolean usePrettyPrint, final SecurityContext securityContext, final HttpServletRequest request)
        throws NotFoundException
    {
        try
        {
            String username = svpSecurity.validateToken(request);
            StringBuilder message = new StringBuilder("Updating settings");
            // Set once any parameter is non-null; it chooses between the success branch and the
            // no-change branch.
            boolean updated = false;
            Map<String, Object> result = new HashMap<>();
            Map<String, Object> newValues = new HashMap<>();
            // Settings are applied one at a time. If a later setter throws, earlier settings stay
            // changed, and the catch block audits only the exception message.
            if (maxTransactionLog != null)
            {
                // Both the From and the To values are read back from the container, so the message
                // shows what the container holds after the setter, not just the argument. For
                // example, changing 100 to 500 appends " MaxTransactionLog From 100 To 500".
                message.append(" MaxTransactionLog From ").append(configurationContainer.getMaxTransactionLog());
                configurationContainer.setMaxTransactionLog(maxTransactionLog);
                message.append(" To ").append(configurationContainer.getMaxTransactionLog());
                // newValues holds the read-back values keyed by the request parameter names and is
                // returned to the caller with the message.
                newValues.put("maxTransactionLog", configurationContainer.getMaxTransactionLog());
                updated = true;
            }
            if (enableHarLog != null)
            {
                message.append(" HarLogEnabled From ").append(configurationContainer.isHarLogEnabled());
                configurationContainer.setHarLogEnabled(enableHarLog);
                message.append(" To ").append(configurationContainer.isHarLogEnabled());
                newValues.put("enableHarLog", configurationContainer.isHarLogEnabled());
                updated = true;
            }
            if (usePrettyPrint != null)
            {
                message.append(" UsePrettyPrint From ").append(configurationContainer.usingPrettyPrint());
                configurationContainer.setUsePrettyPrint(usePrettyPrint);
                message.append(" To ").append(configurationContainer.usingPrettyPrint());
                newValues.put("usePrettyPrint", configurationContainer.usingPrettyPrint());
                updated = true;
            }
            if (updated)
            {
                result.put("message", message.toString());
                result.put("newValues", newValues);
                // The audit event carries the validated username, the current time and the
                // request's remote host along with the message.
                eventBus.postAsync(new ConfigUpdatedMessage(username, Instant.now(), request.getRemoteHost(), message.toString(), AuditLog.ActivityResult.SUCCESS));
                return SvpServerResponse.jsonOK(JsonOutput.output(result), Response.Status.OK.getStatusCode());
            } else
            {
                eventBus.postAsync(new ConfigUpdatedMessage(username, Instant.now(), request.getRemoteHost(), "No config item to change supplied", AuditLog.ActivityResult.FAILURE));
                // The IllegalArgumentException is not thrown; SvpServerResponse.respond turns it
                // into the error response.
                return SvpServerResponse.respond(new IllegalArgumentException("No config item to change supplied"));
            }
        } catch (Exception e)
        {
            // The username is taken from the Basic auth header, not from validateToken. The
            // exception may have come from validateToken itself, leaving no validated username.
            eventBus.postAsync(
                new ConfigUpdatedMessage(DeploymentResourceV2.getBasicAuthUsername(request), Instant.now(), request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Same flow as updateConfigItem, applied to the HAR log removal flag, retention time and
     * retention unit. The unit is a free string handed to the container with no checks here.
     */
    @Override
    public Response updateHarLogConfigItem(final Boolean enableRemoveOldHarLogs, final Integer keepHarLogTime, final String keepHarLogUnit, final SecurityContext securityContext,
        final HttpServletRequest request)
    {
        // Only InvalidAccessTokenException is caught. Any other exception leaves this method
        // uncaught and is not audited.
        try
        {
            String username = svpSecurity.validateToken(request);
            StringBuilder message = new StringBuilder("Updating settings");
            boolean updated = false;
            Map<String, Object> result = new HashMap<>();
            Map<String, Object> newValues = new HashMap<>();
            if (enableRemoveOldHarLogs != null)
            {
                message.append(" RemoveOldHarLogsEnabled From ").append(configurationContainer.isRemoveOldHarLogsEnabled());
                configurationContainer.setRemoveOldHarLogsEnabled(enableRemoveOldHarLogs);
                message.append(" To ").append(configurationContainer.isRemoveOldHarLogsEnabled());
                newValues.put("enableRemoveOldHarLogs", configurationContainer.isRemoveOldHarLogsEnabled());
                updated = true;
            }
            if (keepHarLogTime != null)
            {
                message.append(" KeepHarLogTime From ").append(configurationContainer.getKeepHarLogTime());
                // Time and unit are set independently, so changing only the time keeps the stored
                // unit.
                configurationContainer.setKeepHarLogTime(keepHarLogTime);
                message.append(" To ").append(configurationContainer.getKeepHarLogTime());
                newValues.put("keepHarLogTime", configurationContainer.getKeepHarLogTime());
                updated = true;
            }
            if (keepHarLogUnit != null)
            {
                message.append(" KeepHarLogUnit From ").append(configurationContainer.getKeepHarLogUnit());
                configurationContainer.setKeepHarLogUnit(keepHarLogUnit);
                message.append(" To ").append(configurationContainer.getKeepHarLogUnit());
                newValues.put("keepHarLogUnit", configurationContainer.getKeepHarLogUnit());
                updated = true;
            }
            if (updated)
            {
                result.put("message", message.toString());
                result.put("newValues", newValues);
                eventBus.postAsync(new ConfigUpdatedMessage(username, Instant.now(), request.getRemoteHost(), message.toString(), AuditLog.ActivityResult.SUCCESS));
                return SvpServerResponse.jsonOK(JsonOutput.output(result), Response.Status.OK.getStatusCode());
            } else
            {
                eventBus.postAsync(new ConfigUpdatedMessage(username, Instant.now(), request.getRemoteHost(), "No har config item to change supplied", AuditLog.ActivityResult.FAILURE));
                // This message differs from updateConfigItem's only in the word "har", so the
                // audit log shows which endpoint received the empty request.
                return SvpServerResponse.respond(new IllegalArgumentException("No har config item to change supplied"));
            }

        } catch (InvalidAccessTokenException e)
        {
            eventBus
                .postAsync(new ConfigUpdatedMessage(DeploymentResourceV2.getBasicAuthUsername(request), Instant.now(), request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }
}
