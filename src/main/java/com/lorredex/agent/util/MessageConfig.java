/*
 * Creates the message source on its first call, reading the messages bundle as UTF-8, and hands
 * back that same instance on every later call.
 */
package com.lorredex.agent.util;

import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Localized messages of the agent, from messages.properties.
 */
public class MessageConfig {

	private static ResourceBundleMessageSource messageSource = null;

	public static MessageSource messageSource() {
		if (messageSource == null) {
			messageSource = new ResourceBundleMessageSource();
			messageSource.setBasename("messages");
			messageSource.setDefaultEncoding("UTF-8");
		}
		return messageSource;
	}
}
