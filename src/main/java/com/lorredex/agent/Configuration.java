/*
 * Merges two property sets into one store, putting the defaults in first so that the main set
 * overwrites any shared key, and exposes named settings through getters that read that store
 * directly. The factory also fills two parameter maps, either from the maps it is given or by
 * scanning the store for two fixed prefixes. It then checks the two URL settings. Every bad URL is
 * collected before one exception is thrown, so a caller sees all failing keys at once.
 */
package com.lorredex.agent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Agent settings read from the command line and the properties file; a key given on the command
 * line wins over the file.
 */
public class Configuration {

	/**
	 * Template formatted with the property key and its rejected value.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("URL_ERROR", "Parâmetro %s com URL inválida: %s");
		}
	};

	/**
	 * Only these keys are checked as URLs, and a key absent from both sets is skipped.
	 */
	private static final String[] CNST_URL_KEYS = { "gdc.upload_url", "gdc.etl.process_url" };
	private static final String CNST_SQL_PARAM = "sql.param.";
	private static final String CNST_ETL_PARAM = "gdc.etl.param.";

	private final Properties props = new Properties();
	private Map<String, String> sqlParams;
	private Map<String, String> etlParams;
	private String propertiesFileName = null;

	public static Configuration fromProperties(Properties props, Properties defaults, Boolean useInterface,
			Map<String, String> sqlParams, Map<String, String> etlParams) throws InvalidConfigurationException {
		Configuration config = new Configuration();
		if (defaults != null) {
			config.props.putAll(defaults);
		}
		config.props.putAll(props);
		// A passed map is used as is, even when empty; only null triggers the prefix scan of the
		// merged store.
		config.sqlParams = sqlParams != null ? sqlParams : config.paramsWithPrefix(CNST_SQL_PARAM);
		config.etlParams = etlParams != null ? etlParams : config.paramsWithPrefix(CNST_ETL_PARAM);

		Map<String, Exception> errors = new HashMap<String, Exception>();
		for (String key : CNST_URL_KEYS) {
			String value = config.props.getProperty(key);
			if (value != null) {
				try {
					// The object is built only to test that the text parses, and is then
					// discarded.
					new URL(value);
				} catch (MalformedURLException e) {
					// Errors are keyed by property name, so each key records at most one failure.
					errors.put(key, new MalformedURLException(String.format(CNST_MESSAGES.get("URL_ERROR"), key, value)));
				}
			}
		}
		if (!errors.isEmpty()) {
			throw new InvalidConfigurationException(errors);
		}
		return config;
	}

	private Map<String, String> paramsWithPrefix(String prefix) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				// For example, "sql.param.start" with prefix "sql.param." is stored as "start";
				// entries keep the iteration order of stringPropertyNames.
				params.put(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return params;
	}

	/**
	 * Each getter returns null when the key is missing from both merged sets.
	 */
	public String getJdbcDriver() { return props.getProperty("jdbc.driver"); }
	public String getJdbcDriverPath() { return props.getProperty("jdbc.driver_path"); }
	public String getJdbcUrl() { return props.getProperty("jdbc.url"); }
	public String getJdbcUsername() { return props.getProperty("jdbc.username"); }
	public String getJdbcPassword() { return props.getProperty("jdbc.password"); }
	public String getOracleSchema() { return props.getProperty("jdbc.oracle_current_schema"); }
	public String getGdcUsername() { return props.getProperty("gdc.username"); }
	public String getGdcPassword() { return props.getProperty("gdc.password"); }
	public String getGdcUploadUrl() { return props.getProperty("gdc.upload_url"); }
	public String getGdcUploadArchive() { return props.getProperty("gdc.upload_archive"); }
	public String getGdcSufix() { return props.getProperty("gdc.sufix"); }
	public String getGdcEtlProcessUrl() { return props.getProperty("gdc.etl.process_url"); }
	public String getGdcEtlGraph() { return props.getProperty("gdc.etl.graph"); }
	public String getQueryFolder() { return props.getProperty("gdc.query_folder"); }
	public String getScriptFolder() { return props.getProperty("gdc.script_folder"); }
	public String getQueryZip() { return props.getProperty("gdc.query_zip"); }
	public String getFsInputDir() { return props.getProperty("filesystem.input_dir"); }
	public String getFsWildcard() { return props.getProperty("filesystem.wildcard"); }
	public String getLanguage() { return props.getProperty("language"); }

	public Map<String, String> getParams() {
		return sqlParams;
	}

	public Map<String, String> getGdcEtlParams() {
		return etlParams;
	}

	/**
	 * The factory never sets this, so it stays null until setPropertiesFileName is called.
	 */
	public String getPropertiesFileName() {
		return propertiesFileName;
	}

	public void setPropertiesFileName(String propertiesFileName) {
		this.propertiesFileName = propertiesFileName;
	}
}
