/*
 * Holds the driver jar path, driver class, JDBC URL and account of the database as public fields,
 * named like the keys of the database object in the configuration JSON.
 */
package com.lorredex.agent.types;

/**
 * Plain record of the database connection settings.
 */
public class Database {
	public String driverPath		= null;
	public String driverClass		= null;
	public String connectionString	= null;
	public String username			= null;
	public String password			= null;

	/**
	 * Leaves every field null, so the fields can be set one at a time.
	 */
	public Database() {  }

	public Database(String driverClass, String driverPath, String connectionString, String username, String password) {
		this.driverClass = driverClass;
		this.driverPath = driverPath;
		this.connectionString = connectionString;
		this.username = username;
		this.password = password;
	}

	public String getDriverPath() {
		return driverPath;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
