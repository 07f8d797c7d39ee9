package com.lorredex.agent;

import com.lorredex.agent.util.FileUtil;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonProjectApi {
	
	private static Logger log = LogManager.getLogger(JsonProjectApi.class);
	
	/**
	 * Obtem um objeto em formato JSON atraves de uma API RESTFul chamada via
	 * URL
	 * 
	 * @param port
	 *            Porta HTTP por onde é executada a API RESTFul
	 * @param url
	 *            URL de onde ficar o objeto
	 * @return Retorna uma String em formato JSON
	 * @throws Exception
	 */
	public static String getJsonObject(String port, String url)
			throws Exception {
		String object = "";
		// Always targets localhost on the given port; url is a relative path such as "projects/"
		// followed by an id.
		url = "http://localhost:" + port + "/" + url;
		try {
			// Create client config and client
			ClientConfig clientConfig = new DefaultClientConfig();
			clientConfig.getFeatures().put(
					"com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
			// A new client is built on every call.
			Client client = Client.create(clientConfig);

			// Create web resource
			WebResource webResourceGet = client.resource(url);

			// Convert Json string to JsonElement Get request
			ClientResponse response = webResourceGet
					.get(ClientResponse.class);
			// The body is read before the status is checked, so an error response is consumed and
			// then discarded.
			object = response.getEntity(String.class);

			// verify response error: its body is not returned
			if (response.getStatus() != 200) {
				throw new Exception("Houve um erro ao obter informações: "
						+ response.getStatus());
			}
		} catch (Exception e) {
			// Every failure, including the non-200 one above, is rewrapped with only its message,
			// so the cause and stack trace are lost. A 404 reads "Houve um erro ao acessar o
			// servidor: Houve um erro ao obter informações: 404".
			throw new Exception("Houve um erro ao acessar o servidor: "
					+ e.getMessage());
		}
		return object;
	}
	
	private static Properties getPropertiesProject(JSONObject project) {
		Properties props = new Properties();
		// Only these JSON keys are copied. Others are ignored, and absent ones are left out of the
		// result.
		String[] paramNames = {"gdc_username", "gdc_password", "gdc_projectId", "gdc_etl_process_url", "gdc_etl_graph", "gdc_upload_url", "gdc_upload_archive",
				                "gdc_prefix", "gdc_query_folder", "gdc_script_folder", "title", "dataBaseId", "filesystem_input_dir", "filesystem_wildcard", "typeProduct"};
		String value, name;
		for (int i=0; i< paramNames.length; i++) {
			if (project.has(paramNames[i])) {
				name = paramNames[i];
				value = "";
				// Order matters: gdc_etl_ must be replaced before gdc_. "gdc_etl_graph" becomes
				// "gdc.etl.graph", but in the reverse order it would become "gdc.etl_graph". Names
				// without these prefixes, such as "dataBaseId", keep their form.
				name = name.replaceAll("gdc_etl_", "gdc.etl.");
				name = name.replaceAll("gdc_", "gdc.");
				name = name.replaceAll("filesystem_", "filesystem.");
				try {
					value = project.getString(paramNames[i]);				
				} catch (JSONException e) {
					log.error("Houve um erro ao recuperar o parâmetro " + name +": " + e.getMessage());
				}
				// A value that couldn't be read is still stored, as an empty string.
				props.setProperty(name, value);
			}
		}
		return props;
	}
	
	/**
	 * Analisa um JSON do passo Workspace, recuperando e incluindo as propeties
	 * do projeto
	 * @param project: JSON do passo Workspace.
	 * @return Retorna um objeto do tipo properties parsiado com as propriedades do projeto.
	 */
	public static Properties parseJsonProject(String project) {
		Properties props = new Properties();
		JSONObject projectData;
		try {
			// Invalid JSON is logged, and an empty Properties is returned instead of an exception.
			projectData = new JSONObject(project);
			props = getPropertiesProject(projectData);
			
		} catch (JSONException e) {
			log.error("Houve um erro ao recuperar os parâmetros do projeto: " + e.getMessage());
		}
		return props;
	}
	
	/**
	 * Analisa um JSON do passo Schedule, recuperando e incluindo as propeties
	 * do projeto
	 * @param schedule: JSON do passo Schedule.
	 * @return Returna um objeto do tipo properties parsiado com as propriedades do projeto.
	 */
	public static Properties parseJsonSquedule(String schedule) {
		 Properties props = new Properties();
		 JSONObject scheduleJson;
		 JSONObject projectData = null;
		try {
			scheduleJson = new JSONObject(schedule);
			// The nested "project" object is serialized and parsed again, then mapped the same way
			// as a project. A missing or unparsable project is logged and yields empty Properties.
			projectData =  new JSONObject(scheduleJson.get("project").toString());
			props = getPropertiesProject(projectData);	
		} catch (JSONException e) {
			log.error("Houve um erro ao recuperar as informações do schedule: " + e.getMessage());
		}
		return props;
	}
	
	/**
	 * Obtem um objeto DataBase com todas as informações de conexão com o banco
	 * @param dataBase: JSON que contém todas as informações do passo DataBase
	 * @return Retorna um objeto do tipo Properties montado com as informações de conexão do banco de dados
	 */
	public static Properties parseJsonDataBase(String dataBase) {
		Properties props = new Properties();
		String[] paramDB = { "jdbc_username", "jdbc_password", "jdbc_driver",
				"jdbc_driver_path", "jdbc_url", "jdbc_oracle_current_schema" };
		String name, value;
		JSONObject dataBaseJson;
		// One try covers the whole loop, so a failure on one key keeps the entries already set and
		// drops the rest. For example, "jdbc_driver_path" is stored as "jdbc.driver_path".
		try {
			dataBaseJson = new JSONObject(dataBase);
			for (int i = 0; i < paramDB.length; i++) {
				if (dataBaseJson.has(paramDB[i])) {
					name = paramDB[i];
					name = name.replaceAll("jdbc_", "jdbc.");
					value = dataBaseJson.getString(paramDB[i]);
					props.setProperty(name, value);
				}
			}
		} catch (JSONException e) {
			log.error("Houve um erro ao recuperar as informações de banco de dados: " + e.getMessage());
		}

		return props;
	}
	
	public static Map<String, String> parseParams(String project, String paramType) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject projectJson;
		JSONArray paramsArray;
		try {
			projectJson = new JSONObject(project);
			// paramType names the array to read. A missing array or a bad entry is logged, and the
			// entries parsed before it are still returned. A repeated name keeps its last value.
			paramsArray = projectJson.getJSONArray(paramType);
			for (int i = 0; i < paramsArray.length(); i++) {
				boolean expressionSQL = false;
				JSONObject param = paramsArray.getJSONObject(i);
				String name = param.getString("name");
				if(paramType.equals("sqlParams") && param.has("type")) {
				  expressionSQL = param.getBoolean("type");
				}
				String value;
				
				// Values become quoted SQL literals unless the array is etlParams or the entry's
				// "type" is true. Inner apostrophes are doubled, so O'Brien becomes 'O''Brien'.
				if(!expressionSQL && !paramType.equals("etlParams")){
					// String delimited by apostrophes.
				  value = "'" + param.getString("value").replace("'", "''") + "'";  
				} else {
				  // Expression SQL and ETL parameters has a flag type.
				  value = param.getString("value");
				} 
				result.put(name, value);
			}
		} catch (JSONException e) {
			log.error("Houve um erro ao recuperar os parâmetros do projeto: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Funcão que acessa uma API REST JSON para obter o objeto referente
	 * ao projeto com uma conexão JBDC. Os dados são relativos ao projeto
	 * e às informações para a conexão JDBC.
	 * @param args
	 * @return Retorna um objeto do tipo Configuration montado com os dados do JSON.
	 * @throws Exception 
	 */
	public static Configuration loadExportConfiguration(String[]args) throws Exception {
		
		// args[0] is the project id and args[1] the API port.
		String idProject = args[0];
		String port = args[1];
		String dataBase;
		String idDataBase;

		String project = getJsonObject(port, "projects/" + idProject);
		Properties props = parseJsonProject(project);

		// Get the connection information and set it
		idDataBase = props.getProperty("dataBaseId");
		dataBase = getJsonObject(port, "dataBases/" + idDataBase);
		Properties propsDB = parseJsonDataBase(dataBase);
		// The database settings carry the jdbc. prefix, so they sit alongside the project
		// settings.
		props.putAll(propsDB);

		Configuration config = null;
		try {
			config = Configuration.fromProperties(props, null, true, null, null);
		} catch (Exception e) {
			// Only the message is kept; the original exception type and stack trace are dropped.
			throw new Exception(e.getMessage());
		}

		return config;
	}
	/**
	 * Funcão que acessa uma API REST JSON para obter o objeto referente
	 * ao schedule com uma conexão JBDC. Os dados são realtivos a query sql,
	 * scripts, arquivos locais a serem enviados pelo json e informações 
	 * para a conexão JDBC.
	 * @param args
	 * @return Retorna um objeto do tipo Configuration montado com os dados do JSON.
	 * @throws Exception 
	 */
	public static Configuration loadRunningConfiguration(String[]args) throws Exception {
		
		String idSchedule = args[0];
		String port = args[1];
		String schedule;
		String dataBase;
		String idDataBase;

		// The schedule is requested with its project expanded. parseJsonSquedule reads that
		// project from the "project" field.
		String url = "schedules/" + idSchedule + "?_expand=project";
		schedule = getJsonObject(port, url);

		Properties props = parseJsonSquedule(schedule);

		// Get the connection information and set it
		idDataBase = props.getProperty("dataBaseId");
		dataBase = getJsonObject(port, "dataBases/" + idDataBase);
		Properties propsDB = parseJsonDataBase(dataBase);
		props.putAll(propsDB);

		// Set the parameters for the work, SQL, ETL etc
		Map<String, String> sqlParams = parseParams(schedule, "sqlParams");
		// Both lists come from the same schedule JSON as the project settings.
		Map<String, String> etlParams = parseParams(schedule, "etlParams");

		Configuration config = null;
		// Load the optional configuration file if exists
		Properties propsFile = null;
		Properties propsSQL = null;
		String fileName = "my.properties";
		// Check if exists the fileName in the current directory
		if (FileUtil.existsDirectory(fileName)) {
			propsFile = loadConfigurationFile(fileName);
			// Get from the properties file the filters to the files 
			propsSQL = getSQLProperties(propsFile);
		}

		try {

			config = Configuration.fromProperties(props,
					propsSQL, true, sqlParams, etlParams);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

		return config;
	}		
	/**
	 * Obtém parâmetros de query SQL
	 * @param propsFile
	 * @return Propriedades "data.*.sql" com valor preenchido
	 */
	protected static Properties getSQLProperties(Properties propsFile) {
		Properties propsSQL = new Properties();
		Enumeration<String> enums = (Enumeration<String>) propsFile.propertyNames();
		while(enums.hasMoreElements()) {
			String key = enums.nextElement();
			String value = propsFile.getProperty(key);
			// Keeps only keys of the form "data.<name>.sql" with a non-empty value, such as
			// "data.sales.sql". propertyNames also includes any defaults of propsFile.
			if (key.startsWith("data.") && key.endsWith(".sql") && value != null && !value.equals("")) {
				propsSQL.setProperty(key, value);
			}
		}
		return propsSQL;
	}
	
	protected static Properties loadConfigurationFile(String propsFile) {
		  Properties props = new Properties();
	      try (FileInputStream in = new FileInputStream(propsFile)) {
	          props.load(in);
	      } catch (FileNotFoundException e) {
	          // A missing or unreadable file gives null here, while the loader in Main ends the
	          // process instead.
	          props = null;
	      } catch (IOException e) {
	          props = null;
	      }
	   return props;
	}

}
