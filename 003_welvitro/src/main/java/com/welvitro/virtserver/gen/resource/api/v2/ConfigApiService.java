/*
 * Contract behind the /config resource: one read and two update operations. Their boxed parameters
 * mirror the optional query parameters, so an implementation receives null for every value the
 * request left out.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class ConfigApiService {
    public abstract Response getConfigItems(SecurityContext securityContext) throws NotFoundException;

    public abstract Response updateConfigItem(Integer maxTransactionLog, Boolean enableHarLog, Boolean usePrettyPrint, SecurityContext securityContext) throws NotFoundException;

    public abstract Response updateHarLogConfigItem(Boolean enableRemoveOldHarLogs, Integer keepHarLogTime, String keepHarLogUnit, SecurityContext securityContext) throws NotFoundException;
}
