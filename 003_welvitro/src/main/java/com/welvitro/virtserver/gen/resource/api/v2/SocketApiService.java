/*
 * Abstract contract that turns the caller's SecurityContext into a Response; SocketApi delegates
 * its token endpoint here.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class SocketApiService {
    public abstract Response getSocketJWT(SecurityContext securityContext) throws NotFoundException;
}
