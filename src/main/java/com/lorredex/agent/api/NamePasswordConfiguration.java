package com.lorredex.agent.api;

/**
 * Address of the platform's API and the account that logs in to it.
 */
public class NamePasswordConfiguration {

	private final String protocol;
	private final String host;
	private final String username;
	private final String password;

	/**
	 * Values are stored as given. Protocol and host build the URLs in GdcRESTApiWrapper, and
	 * username and password go into its login body.
	 */
	public NamePasswordConfiguration(String protocol, String host, String username, String password) {
		this.protocol = protocol;
		this.host = host;
		this.username = username;
		this.password = password;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
