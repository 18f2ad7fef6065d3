/*
 * Maps the /config endpoints onto a ConfigApiService taken from ConfigApiServiceFactory when the
 * resource is built. There is one GET that lists settings and two PUTs that change them through
 * query parameters rather than a body. Each method passes its values and the SecurityContext
 * straight to the delegate and returns the delegate's Response unchanged. Nothing here checks
 * access, so the documented 403 can only come from that Response.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.ConfigApiServiceFactory;

import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/config")
@io.swagger.annotations.Api(description = "the config API")
public class ConfigApi {

    private final ConfigApiService delegate = ConfigApiServiceFactory.getConfigApi();

    /**
     * Reads nothing from the request except the security context.
     */
    @GET

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets all configuration items", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = void.class),
            @io.swagger.annotations.ApiResponse(code = 403, message = "Forbidden", response = void.class)
    })
    public Response getConfigItems(
            @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.getConfigItems(securityContext);
    }

    /**
     * All three settings are optional query parameters and arrive as null when omitted, so PUT
     * /config?usePrettyPrint=true gives (null, null, true). If maxTransactionLog is not an
     * integer, the JAX-RS runtime fails the request before this method runs.
     */
    @PUT

    @io.swagger.annotations.ApiOperation(value = "", notes = "Allows for change of certain config items on the server", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Config item changed", response = void.class),
            @io.swagger.annotations.ApiResponse(code = 403, message = "Forbidden", response = void.class)
    })
    public Response updateConfigItem(
            @ApiParam(value = "") @QueryParam("maxTransactionLog") Integer maxTransactionLog
            , @ApiParam(value = "") @QueryParam("enableHarLog") Boolean enableHarLog
            , @ApiParam(value = "") @QueryParam("usePrettyPrint") Boolean usePrettyPrint
            , @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.updateConfigItem(maxTransactionLog, enableHarLog, usePrettyPrint, securityContext);
    }

    /**
     * Follows the same pattern on /config/harlog: ?keepHarLogTime=7&keepHarLogUnit=days arrives as
     * (null, 7, "days"). keepHarLogUnit is a free String, and any text is passed on without a
     * check here.
     */
    @PUT
    @Path("/harlog")

    @io.swagger.annotations.ApiOperation(value = "", notes = "Allows for change of harlog config items on the server", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "HarLog config item successfully changed", response = void.class),
            @io.swagger.annotations.ApiResponse(code = 403, message = "Forbidden", response = void.class)
    })
    public Response updateHarLogConfigItem(
            @ApiParam(value = "") @QueryParam("enableRemoveOldHarLogs") Boolean enableRemoveOldHarLogs
            , @ApiParam(value = "") @QueryParam("keepHarLogTime") Integer keepHarLogTime
            , @ApiParam(value = "") @QueryParam("keepHarLogUnit") String keepHarLogUnit
            , @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.updateHarLogConfigItem(enableRemoveOldHarLogs, keepHarLogTime, keepHarLogUnit, securityContext);
    }
}
