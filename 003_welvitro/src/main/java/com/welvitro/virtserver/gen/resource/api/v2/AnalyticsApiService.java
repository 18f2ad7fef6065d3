/*
 * Abstract operation behind GET /analytics; an implementation receives only the SecurityContext
 * and builds the whole Response.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class AnalyticsApiService {
    public abstract Response getAnalyticsInfo(SecurityContext securityContext) throws NotFoundException;
}
