package com.lorredex.agent.util;

import org.apache.commons.httpclient.HttpClient;

/**
 * Network helpers.
 */
public class NetUtil {

	/**
	 * Routes the client through the proxy of the standard https.proxyHost/https.proxyPort (or
	 * http.proxyHost/http.proxyPort) system properties, when one is set.
	 */
	public static void configureHttpProxy(HttpClient client) {
		// https is checked first, so its proxy wins when both are set.
		for (String scheme : new String[] { "https", "http" }) {
			String host = System.getProperty(scheme + ".proxyHost");
			if (host != null && !host.isEmpty()) {
				// The port defaults to 80 when unset; a non-numeric port throws
				// NumberFormatException.
				client.getHostConfiguration().setProxy(host, Integer.parseInt(System.getProperty(scheme + ".proxyPort", "80")));
				return;
			}
		}
	}
}
