/*
 * Checked exception for a missing resource; SvpServerResponse.respond maps it and its subclasses
 * to 404.
 */
package com.welvitro.virtserver.resources;

public class ResourceNotFoundException extends Exception {

	public ResourceNotFoundException() {
	}

	public ResourceNotFoundException(String msg) {
		super(msg);
	}
}
