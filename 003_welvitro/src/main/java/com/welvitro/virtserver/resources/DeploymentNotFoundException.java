/*
 * Signals a missing deployment; as a ResourceNotFoundException subtype, SvpServerResponse.respond
 * turns it into a 404.
 */
package com.welvitro.virtserver.resources;

public class DeploymentNotFoundException extends ResourceNotFoundException {
    public DeploymentNotFoundException() {
    }

    public DeploymentNotFoundException(String message)
    {
        super(message);
    }
}
