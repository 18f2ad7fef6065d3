/*
 * Abstract contract for per-deployment statistics; fromDate and toDate are null when the client
 * omits them.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class StatisticsApiService {
    public abstract Response getDeploymentStatistics(Long deploymentId,Long fromDate,Long toDate,SecurityContext securityContext) throws NotFoundException;
}
