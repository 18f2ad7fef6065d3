package com.welvitro.virtserver.gen.resource.api.v1;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Contract for the v1 activity log handler.
 */
public abstract class InfoApiService {
    /**
     * Implementations return the complete Response for the activity log request.
     */
    public abstract Response getActivityLog(SecurityContext securityContext)
    throws NotFoundException;
}
