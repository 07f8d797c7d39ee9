package com.lorredex.agent;

import java.util.Map;

/**
 * Every error found in the configuration, keyed by the name of the setting.
 */
public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Map<String, Exception> errors;

	public InvalidConfigurationException(Map<String, Exception> errors) {
		// The message is the map's text at construction; later changes to the map reach getErrors
		// but not the message.
		super(errors.toString());
		this.errors = errors;
	}

	public Map<String, Exception> getErrors() {
		return errors;
	}
}
