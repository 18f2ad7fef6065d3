/*
 * Single abstract operation the shutdown endpoint delegates to; an implementation returns the
 * complete HTTP Response.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class AdminApiService {
    public abstract Response serverShutdown(SecurityContext securityContext) throws NotFoundException;
}
