/*
 * Contract behind /har: list file information, remove one named file, or remove a list of names.
 * Each implementation receives the caller's SecurityContext and builds the full Response.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class HarApiService {
    public abstract Response getFilesInformation(SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response removeFile(String filename,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response removeFiles(List<String> body,SecurityContext securityContext)
    throws NotFoundException;
}
