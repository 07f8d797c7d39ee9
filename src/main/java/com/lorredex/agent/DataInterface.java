/*
 * Loads the agent's run settings into the static Data holder and a set of static flags, from one
 * of two sources. parseBuffer reads and decrypts a buffer file, maps its JSON onto JavaInputBuffer
 * with Gson, wraps each part in its *Java type and sets flags from the sections present.
 * parseConfiguration builds the same structures from a properties-based Configuration and cuts the
 * workspace and process ids out of URLs. Each parse records its source in mode. getLocaleMessage
 * reads data.configuration, so log text follows the configured locale once a parse has set it.
 */
package com.lorredex.agent;

import com.lorredex.agent.types.ConfigurationJava;
import com.lorredex.agent.types.Database;
import com.lorredex.agent.types.DatabaseJava;
import com.lorredex.agent.types.ETLParameters;
import com.lorredex.agent.types.Query;
import com.lorredex.agent.types.QueryJava;
import com.lorredex.agent.types.SQLParameters;
import com.lorredex.agent.types.Schedule;
import com.lorredex.agent.types.ScheduleJava;
import com.lorredex.agent.types.Script;
import com.lorredex.agent.types.ScriptJava;
import com.lorredex.agent.types.Workspace;
import com.lorredex.agent.types.WorkspaceJava;
import com.lorredex.agent.util.Decrypt;
import com.lorredex.agent.util.FileUtil;
import com.lorredex.agent.util.MessageConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class DataInterface {


	/**
	 *
	 * JSON Interface
	 */
	private class JavaInputBuffer {
		/**
		 * Gson fills these by field name, so the JSON keys must be workspace, database, schedule,
		 * queries, scripts and configuration; a key absent from the JSON leaves its field null.
		 */
		private Workspace workspace = null;
		private Database database = null;
		private Schedule schedule = null;
		private Query[] queries;
		private Script[] scripts;
		private com.lorredex.agent.types.Configuration configuration;
	}

	/**
	 *
	 * Default properties filename
	 */
	private static final String CNST_DEFAULT_FILENAME = ".properties";
	
	/**
	 * 
	 * @toUpload 		    Notifies if files will be uploaded after execution
	 * @hasLocalFiles 		Notify if local files are configured for this run
	 * @hasQueries 			Notify if new queries will be appended to this execution
	 * @hasScripts 			Notify if scripts will be executed in this run
	 * @executeETL 			Notify if ETL will be launched
	 * @idExecution			Execution / RunId for this run
	 * @data 				Data Interface definitions
	 * @propertiesFilename 	Properties Filename
	 */
	public static boolean toUpload = false;
	/**
	 * These flags are static and shared by the whole run; parseBuffer updates a flag only when its
	 * section is present, so a flag it skips keeps its earlier value.
	 */
	public static boolean hasLocalFiles = false;
	public static boolean hasQueries = false;
	public static boolean hasScripts = false;
	public static boolean executeETL = false;
	public static String idExecution = null;
	private static String propertiesFilename = null;
	/**
	 * parseConfiguration sets 0 and parseBuffer sets 1.
	 */
	private static Integer mode = 0;
	private static boolean encodingQueryIso = false;
	/**
	 * Single holder shared by both parse methods, also read by getLocaleMessage to choose the
	 * locale.
	 */
	public static Data data = new Data();

	/**
	 * 
	 * @throws Exception 
	 */
	public static void parseBuffer(String commandPath) throws Exception {

		String decrypted = null;
		String inputBuffer = null;
		Workspace workspaceAngular = null;
		Schedule scheduleAngular = null;

		
		//Mode Buffer
		setMode(1);
		
		//Open Buffer File
		File file = new File(commandPath);

		//Read File
		Scanner myReader = new Scanner(file);
		  
		try {
			
			//Read
			while (myReader.hasNextLine()) {
				// Each line replaces the previous one, so only the last line of the file is
				// decrypted; an empty file leaves inputBuffer null.
				inputBuffer = myReader.nextLine();
			}	
			
		    //Deencrypt File
			Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.DECRYPT"));
			decrypted = Decrypt.DecryptRC4(inputBuffer);
			Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.DECRYPT_OK"));
			
			} catch (FileNotFoundException e) {
			Logging.writeToLog(0, getLocaleMessage("DATA_INTERFACE.FILE_NOT_FOUND_ERROR"));
		} catch (Exception e) {
			Logging.writeToLog(0, getLocaleMessage("DATA_INTERFACE.DECRYPT_ERROR"));
			throw e;
		} finally {
			myReader.close();
			// The buffer file is deleted after reading, whether or not decryption succeeded.
			file.delete();
		}

		try {
			
			//Read configuration
			Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.IMPORT_CONFIG"));

			//Gson Library
			Gson g = new Gson(); 
			
			//Read Buffer
			JavaInputBuffer buffer = g.fromJson(decrypted, JavaInputBuffer.class);
			
			//JavaInput from Buffer
			if (buffer.workspace != null) {
				data.workspace = new WorkspaceJava(buffer.workspace);
				workspaceAngular = data.workspace.getWorkspaceAngular();
				// ETL runs only when the workspace carries a process id.
				if (workspaceAngular.getGDProcessId() != null) {
					executeETL = true;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.ETL_ONLINE"));
				} else {
					executeETL = false;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.ETL_OFFLINE"));
				}
			}
			if (buffer.database != null) {
				data.database = new DatabaseJava(buffer.database);
			}
			if (buffer.schedule != null) {
				data.schedule = new ScheduleJava(buffer.schedule);
				scheduleAngular = data.schedule.getScheduleAngular();
				if (scheduleAngular != null) {
					// A file folder in the schedule enables local files; if getScheduleAngular
					// returns null, hasLocalFiles is left unchanged.
					if (data.schedule.getScheduleAngular().getFileFolder() != null) {
						hasLocalFiles = true;
						Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.LOCALFILES_ONLINE"));
					} else {
						hasLocalFiles = false;
						Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.LOCALFILES_OFFLINE"));
					}
				}
			}
			if (buffer.queries != null) {
				for(Query q : buffer.queries) {
					// Queries are appended to data.queries; an empty JSON array turns hasQueries
					// off, while a missing key leaves it as it was.
					data.queries.add(new QueryJava(q));
				}
				if (data.queries.size() > 0) {
					hasQueries = true;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.RUNQUERIES_ONLINE"));
				} else {
					hasQueries = false;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.RUNQUERIES_OFFLINE"));
				}
			}
			if (buffer.scripts != null) {
				for (Script s : buffer.scripts) {
					data.scripts.add(new ScriptJava(s));
				}
				if (data.scripts.size() > 0) {
					hasScripts = true;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.RUNSCRIPTS_ONLINE"));
				} else {
					hasScripts = false;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.RUNSCRIPTS_OFFLINE"));
				}
			}
			if (buffer.configuration != null) {
				// Once this is assigned, getLocaleMessage uses its locale, so the messages logged
				// above this point used the earlier locale.
				data.configuration = new ConfigurationJava(buffer.configuration);
			}
			
		    //Upload File Flag
			if (workspaceAngular != null && scheduleAngular != null) {
				// Upload needs an upload URL plus something to send: a file folder or at least one
				// query. For example, a URL with no folder and two queries gives true; a URL with
				// no folder and zero queries gives false.
				if (workspaceAngular.getGDWorkspaceUploadURL() != null && (scheduleAngular.getFileFolder() != null || data.queries.size() > 0)) {
					toUpload = true;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.UPLOAD_ONLINE"));
				} else {
					toUpload = false;
					Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.UPLOAD_OFFLINE"));
				}
			}

			//Finished Processing
			Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.IMPORT_CONFIG_OK"));


		} catch (Exception e) {
			Logging.writeToLog(0, getLocaleMessage("DATA_INTERFACE.IMPORT_CONFIG_ERROR"), e);
			throw e;
		}

	}


	/**
	 *
	 * Parse properties file configuration
	 */
	public static void parseConfiguration(Configuration conf) throws Exception {

		// This is logged before data.configuration is replaced below, so it uses the locale from
		// any earlier parse or the JVM default.
		Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.CONFIG", new String[] {conf.getPropertiesFileName()}));
		
		try {
			
			//Mode Properties File
			setMode(0);
			setPropertiesFilename(conf.getPropertiesFileName());

			//Set PropertiesFile boolean properties
			toUpload = conf.getGdcUploadUrl() != null; 
			hasLocalFiles = conf.getFsInputDir() != null;
			// In properties mode queries and scripts are always on and the run id is fixed at "0";
			// the other flags follow which URLs or directory are set.
			hasQueries = true;
			hasScripts = true;
			executeETL = conf.getGdcEtlProcessUrl() != null;
			idExecution = "0";
			
			//Workspace project
			String workspaceId = null;
			if (toUpload) {
				// 17 is the length of "/project-uploads/", so the id is the segment after it up to
				// the next slash; for "/project-uploads/w1/in" the result is "w1". The URL must
				// contain that marker followed by a further slash.
				Integer projectUploadsFinalIndex = (conf.getGdcUploadUrl().indexOf("/project-uploads/")) + 17;
				workspaceId = conf.getGdcUploadUrl().substring(projectUploadsFinalIndex, conf.getGdcUploadUrl().indexOf("/", projectUploadsFinalIndex + 1));
			}

			//Process ID
			String processId = null;
			if (executeETL) {
				// 20 is the length of "/dataload/processes/"; the process id is the next path
				// segment, cut out the same way as the workspace id.
				Integer dataloadProcessesFinalIndex = (conf.getGdcEtlProcessUrl().indexOf("/dataload/processes/")) + 20;
				processId = conf.getGdcEtlProcessUrl().substring(dataloadProcessesFinalIndex, conf.getGdcEtlProcessUrl().indexOf("/", dataloadProcessesFinalIndex + 1));
			}

			//Platform host: the ETL process URL's, else the upload URL's
			String hostUrl = executeETL ? conf.getGdcEtlProcessUrl() : conf.getGdcUploadUrl();

			//Workspace
			data.workspace = new WorkspaceJava(
					new Workspace(
							null,
							null,
							null,
							null,
							null,
							null,
							hostUrl == null ? null : new URL(hostUrl).getAuthority(),
							conf.getGdcUsername(),
							conf.getGdcPassword(),
							workspaceId,
							conf.getGdcUploadUrl(),
							processId,
							conf.getGdcEtlGraph(),
							null,
							null,
							null
					)
			);
			
			//Database
			data.database = new DatabaseJava(
					new Database(
							conf.getJdbcDriver(),
							conf.getJdbcDriverPath(),
							conf.getJdbcUrl(),
							conf.getJdbcUsername(),
							conf.getJdbcPassword()
					)
			);
			// The Database constructor takes only the driver, driver path, URL and credentials, so
			// the schema is set on the wrapper afterwards.
			data.database.setOracleSchema(conf.getOracleSchema());
			
			//SQLParameters[]
			ArrayList<SQLParameters> sqlParameters = new ArrayList<SQLParameters>();
			// Each params entry becomes one SQLParameters, in the map's iteration order.
			for (Map.Entry<String, String> entry: conf.getParams().entrySet()) {
				sqlParameters.add(new SQLParameters(entry.getKey(), entry.getValue(), true));
			}
			
			//ETLParameters[]
			ArrayList<ETLParameters> etlParameters = new ArrayList<ETLParameters>();
			for (Map.Entry<String, String> entry: conf.getGdcEtlParams().entrySet()) {
				etlParameters.add(new ETLParameters(entry.getKey(), entry.getValue()));
			}
			
			//Schedule
			data.schedule = new ScheduleJava(
					new Schedule(
							null, //String name
							null, //Integer workspaceId
							null, //String workspaceName
							null, //String[] windows
							sqlParameters, //SQLParameters[] SQLParameters
							etlParameters, //ETLParameters[] ETLParameters
							true, //boolean enabled
							null, //String lastExecution
							conf.getGdcUploadArchive(),
							conf.getGdcSufix(),
							conf.getFsInputDir(),
							conf.getFsWildcard()
					)
			);
			// The zip, query and script folders are not Schedule constructor arguments, so they
			// are set on the wrapper after it is built.
			data.schedule.setZipFolder(conf.getQueryZip());
			data.schedule.setQueryFolder(conf.getQueryFolder());
			data.schedule.setScriptFolder(conf.getScriptFolder());
			
			//Configuration
			data.configuration = new ConfigurationJava(new com.lorredex.agent.types.Configuration("true", null, null, null, conf.getLanguage()));
			

			Logging.writeToLog(5, getLocaleMessage("DATA_INTERFACE.CONFIG_OK", new String[] {conf.getPropertiesFileName()}));
			
		} catch (Exception e) {
			// Any failure, including a malformed host URL, is logged and then rethrown.
			Logging.writeToLog(0, getLocaleMessage("DATA_INTERFACE.CONFIG_ERROR"), e);
			throw e;
		}
	}
	
	
	/**
	 *
	 * Get Locale Message	
	 *
	 * @param key
	 * @return
	 */
	public static String getLocaleMessage(String key) {
		return DataInterface.getLocaleMessage(key, null);
	}
	public static String getLocaleMessage(String key, String[] args) {
		
		String message = null;
		// Passes "erro" as the fallback text when a key is missing.
		if (data.configuration != null) {
			message = MessageConfig.messageSource().getMessage(key, args, "erro", data.configuration.getLocale());
		} else {
			message = MessageConfig.messageSource().getMessage(key, args, "erro", Locale.getDefault());
		}
		
		return message;
	}
	
	
	/**
	 *
	 * Get Mode	
	 *
	 * @return
	 */
	public static Integer getMode() {
		return mode;
	}
	
	/**
	 *
	 * Set Mode
	 *
	 * @param m
	 */
	public static void setMode(Integer m) {
		mode = m;
	}

	/**
	 *
	 * Get IdExecution		
	 *
	 * @return
	 */
	public static String getIdExecution() {
		return idExecution;
	}

	/**
	 *
	 * Set IdExecution to the current datetime in milliseconds
	 */
	public static void setIdExecution() {
		Calendar calendar = Calendar.getInstance();
		Date dateTime = calendar.getTime();
		// Stored as a decimal string of epoch milliseconds, which replaces the fixed "0" that
		// properties mode sets.
		idExecution = Long.toString(dateTime.getTime());
	}
	

	/**
	 *
	 * Set Filename
	 *
	 * @param filename
	 */
	public static void setPropertiesFilename(String filename) {
		// A name that FileUtil.existsDirectory accepts is kept; otherwise the name falls back to
		// ".properties".
		if (FileUtil.existsDirectory(filename)) {
			propertiesFilename = filename;
		} else {
			propertiesFilename = CNST_DEFAULT_FILENAME;
		}	
	}

	
	/**
	 *
	 * Get Filename
	 *
	 * @return
	 */
	public static String getPropertiesFilename() {
		return propertiesFilename;	
	}

	
	/**
	 *
	 * Set Queries Encoding
	 *
	 * @param true for Iso8859-1
	 */
	public static void setEncodingQueryIso(boolean encoding) {
		encodingQueryIso = encoding;
	}

	/**
	 *
	 * Get Queries Encoding
	 *
	 * @return true for Iso8859-1
	 */
	public static boolean getEncodingQueryIso() {
		return encodingQueryIso;
	}
	
	
	/**
	 *
	 * JSON Interface
	 */
	public static class Data {

		/**
		 * workspace, database, schedule and configuration stay null until a parse assigns them;
		 * queries and scripts start as empty lists and are only appended to.
		 */
		public WorkspaceJava workspace = null;
		public DatabaseJava database = null;
		public ScheduleJava schedule = null;
		public ArrayList<QueryJava> queries = new ArrayList<QueryJava>();
		public ArrayList<ScriptJava> scripts = new ArrayList<ScriptJava>();
		public ConfigurationJava configuration = null;

	}
	
}
