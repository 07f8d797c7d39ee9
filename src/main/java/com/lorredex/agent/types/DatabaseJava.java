/*
 * Wraps a Database record and checks its JDBC driver path before use. Assigning a record, through
 * the one-argument constructor or setDbAngular, stores it and then runs its driver path through
 * setDriverPathURL. That method logs and throws when the path is null, missing or unreadable;
 * otherwise it keeps a file URL for the path. The Oracle schema is then cleared. The other
 * accessors read and write the wrapped record's fields directly, so they act on the same Database
 * object the caller passed in.
 */
package com.lorredex.agent.types;

import com.lorredex.agent.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseJava {
	/**
	 * The no-argument constructor keeps this default and runs no path check, so driverPathURL
	 * stays null there.
	 */
	private Database dbAngular = new Database();
	
	private URL driverPathURL = null;
	private String oracleSchema = null;

	/**
	 * Log templates, each with one %s that receives a field name or the driver path.
	 */
	private final static Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("FIELD_EMPTY_ERROR", 	"Campo %s não informado no arquivo de configuração do Agent.");
			put("NO_FILE_ERROR", 		"Arquivo JDBC não encontrado no diretório informado: %s");
			put("NO_READ_PERMISSION_ERROR", 	"Permissão de leitura não concedida ao arquivo %s.");
		}
	};	

	public DatabaseJava()  {}

	public DatabaseJava(Database db) throws Exception {
		this.setDbAngular(db);
	}
	
	public Database getDbAngular() {
		return dbAngular;
	}
	
	public void setDbAngular(Database db) throws Exception {
		// Stored before the path check because setDriverPathURL ends by writing the path back into
		// this record; if the check throws, the new record is already in place while driverPathURL
		// keeps its old value.
		this.dbAngular = db;
		this.setDriverPathURL(db.driverPath);
		this.setOracleSchema(null);
	}
	
	public String getOracleSchema() {
		return oracleSchema;
	}

	public void setOracleSchema(String oracleSchema) {
		this.oracleSchema = oracleSchema;
	}

	public URL getDriverPathURL() {
		return driverPathURL;
	}

	/*
	 * Check if the given driver path exists and is readable, then set the URL of the driver file
	 */
	public void setDriverPathURL(String driverPath) throws Exception {
		if (driverPath == null) {
			Logging.writeToLog(0, String.format(CNST_MESSAGES.get("FIELD_EMPTY_ERROR"), "jdbc.driver_path"), null);
			throw new NullPointerException();
		}
		
		// Checks run in order: null, then existence, then readability, and each failure is logged
		// before its exception is thrown. A readable directory passes both file checks.
		File file = new File(driverPath);
		if (!file.exists()) {
			Logging.writeToLog(0, String.format(CNST_MESSAGES.get("NO_FILE_ERROR"), driverPath), null);
			throw new FileNotFoundException();
		}
		
		if (!file.canRead()) {
			Logging.writeToLog(0, String.format(CNST_MESSAGES.get("NO_READ_PERMISSION_ERROR"), driverPath), null);
			throw new AccessControlException(driverPath);
		}
		
		try {
			// Built through a URI so the path becomes absolute: for example, /opt/lib/driver.jar
			// gives file:/opt/lib/driver.jar.
			this.driverPathURL = file.toURI().toURL();
			this.setDriverPath(driverPath);
		} catch (Exception e) {
			throw e;
		}
	}	
	
	public String getDriverPath() {
		return this.dbAngular.driverPath;
	}
	
	public void setDriverPath(String driverPath) {
		this.dbAngular.driverPath = driverPath;
	}
	
	public String getUsername() {
		return this.dbAngular.username;
	}
	
	public void setUsername(String username) {
		this.dbAngular.username = username;
	}
	
	public String getPassword() {
		return this.dbAngular.password;
	}
	
	public void setPassword(String password) {
		this.dbAngular.password = password;
	}
	
	public String getDriverClass() {
		return this.dbAngular.driverClass;
	}
	
	public void setDriverClass(String driverClass) {
		this.dbAngular.driverClass = driverClass;
	}
	
	public String getConnectionString() {
		return this.dbAngular.connectionString;
	}
	
	public void setConnectionString(String connectionString) {
		this.dbAngular.connectionString = connectionString;
	}
	
}
