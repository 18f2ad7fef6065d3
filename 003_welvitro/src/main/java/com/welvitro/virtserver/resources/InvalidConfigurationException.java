package com.welvitro.virtserver.resources;

/**
 * Thrown when there is something wrong with VirtServer configuration
 */
public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
