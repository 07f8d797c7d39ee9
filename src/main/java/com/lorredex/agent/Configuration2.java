/*
 * Holds the agent's run-time configuration in static state, which is filled in one of two ways.
 * parseBuffer decrypts an input string, maps its JSON onto the shared Data instance through Gson,
 * and then derives the toUpload, hasLocalFiles, hasQueries, hasScripts and executeETL flags from
 * what was loaded. parseConfiguration instead copies JDBC and query-location settings from a
 * Configuration object. Each path records which one ran in mode: 1 for the buffer and 0 for the
 * configuration. Every member is static, so all callers share one Data object and one set of
 * flags, and the flags reflect input only after parseBuffer has run.
 */
package com.lorredex.agent;

import com.lorredex.agent.types.Database;
import com.lorredex.agent.types.DatabaseJava;
import com.lorredex.agent.types.Query;
import com.lorredex.agent.types.QueryJava;
import com.lorredex.agent.types.Schedule;
import com.lorredex.agent.types.ScheduleJava;
import com.lorredex.agent.types.Script;
import com.lorredex.agent.types.ScriptJava;
import com.lorredex.agent.types.Workspace;
import com.lorredex.agent.types.WorkspaceJava;
import com.lorredex.agent.util.Decrypt;
import com.lorredex.agent.util.FileUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Configuration2 {
	
	/**
	 * Gson target for the decrypted JSON. Sections absent from the JSON stay null, including the
	 * two arrays, which have no initializer; this is why parseBuffer null-checks each field before
	 * copying it.
	 */
	private class JavaInputBuffer {
		private Workspace workspace = null;
		private Database database = null;
		private Schedule schedule = null; 
		private Query[] queries;
		private Script[] scripts;
	}
	
	/**
	 * Each field is allocated up front, so the set* calls in parseBuffer and parseConfiguration
	 * always have a target, even when a section is missing.
	 */
	public static class Data {
		public WorkspaceJava workspace = new WorkspaceJava();
		public DatabaseJava database = new DatabaseJava();
		public ScheduleJava  schedule = new ScheduleJava ();
		public ArrayList<QueryJava>  queries = new ArrayList<QueryJava>();
		public ArrayList<ScriptJava>  scripts = new ArrayList<ScriptJava>();
	}
	
	/**
	 * Built with double-brace initialization as an anonymous HashMap subclass, hence the
	 * serialVersionUID. Looking up a key that is not listed returns null.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("DECRYPT", "Descriptografando dados de entrada...");
            put("DECRYPT_OK","Descriptografia bem sucedida.");
            put("DECRYPT_ERROR","Falha na descriptografia.");
            
            put("IMPORT_CONFIG","Validando configuração..." );
            put("IMPORT_CONFIG_OK","Configuração aceita.");
            put("IMPORT_CONFIG_ERROR","Falha na configuração do Agent.");
        	put("FIELD_EMPTY_ERROR", "Campo %s não informado no arquivo de configuração do Agent.");
        	
        	put("NO_FILE_ERROR", "Arquivo JDBC não encontrado no diretório informado: %s");
        	put("NO_READ_PERMISSION_ERROR", "Permissão de leitura não concedida ao arquivo %s.");
        	
        	put("CONFIG", "Processando arquivo de entrada: %s");
        	put("CONFIG_OK", "Arquivo %s lido com sucesso.");
        	put("CONFIG_ERROR", "Falha na leitura do arquivo %s");
            
        	put("UPLOAD_ONLINE", "Upload de arquivos p/ GoodData: [ON]" );
            put("UPLOAD_OFFLINE","Upload de arquivos p/ GoodData: [OFF]" );
            put("LOCALFILES_ONLINE", "Arquivos locais: [ON]" );
            put("LOCALFILES_OFFLINE","Arquivos locais: [OFF]" );
            put("RUNQUERIES_ONLINE", "Consultas SQL: [ON]" );
            put("RUNQUERIES_OFFLINE", "Consultas SQL: [OFF]" );
            put("RUNSCRIPTS_ONLINE", "Scripts SQL: [ON]" );
            put("RUNSCRIPTS_OFFLINE", "Scripts SQL: [OFF]" );
            put("ETL_ONLINE", "Execução de ETL: [ON]" );
            put("ETL_OFFLINE", "Execução de ETL: [OFF]" );
            
            
        }
    };
	
	private static final String CNST_DEFAULT_FILENAME = ".properties";
	  
    /**
     * These flags are public and are recomputed on every parseBuffer call. parseConfiguration
     * leaves them unchanged.
     */
    public static boolean toUpload = false;
    public static boolean hasLocalFiles = false;
    public static boolean hasQueries = false;
    public static boolean hasScripts = false;
    public static boolean executeETL = false;
    public static String idExecution = null;
    
    private static String queryZip=null;
    private static String queryFolder=null;
    private static String propertiesFilename=null;
    
    /**
     * 1 after parseBuffer and 0 after parseConfiguration; it starts at 0 before either runs.
     */
    private static Integer mode = 0; 
    private static boolean encodingQueryIso = false;
    
    public static Data data = new Data();
    
    
    
    /**
	 * Descriptografa o buffer de entrada e carrega os parâmetros nele contidos
	 * 
     * @param  inputBuffer  Buffer de entrada criptografado
	 * @throws Exception 
     */
	public static void parseBuffer(String inputBuffer) throws Exception {
	  	
		String decrypted = null;
		// The mode is set before decryption, so it stays 1 even when decryption or parsing then
		// fails.
		setMode(1);
		
		//
		// Realiza a descriptografia
		// 
		try {
			Logging.writeToLog(5, CNST_MESSAGES.get("DECRYPT")); 
			decrypted = Decrypt.DecryptRC4(inputBuffer);
			Logging.writeToLog(5, CNST_MESSAGES.get("DECRYPT_OK"));
		} catch(Exception e) {
			Logging.writeToLog(0, CNST_MESSAGES.get("DECRYPT_ERROR"));
			// The failure is logged at level 0 and rethrown, so the caller still sees the original
			// exception and the JSON step is skipped.
			throw e;
		}


	    try {
			
	    	//	 
	    	// Única consistencia feita aqui é a leitura dos parâmetros
	    	//
	    	Logging.writeToLog(5, CNST_MESSAGES.get("IMPORT_CONFIG"));
			Gson g = new Gson();
			// Fields are matched by name against JavaInputBuffer. JSON keys with no matching field
			// are ignored.
			JavaInputBuffer buffer = g.fromJson(decrypted, JavaInputBuffer.class);
			
			// Allocate Workspace
			if(buffer.workspace!=null) {
		    	// The Angular-side types are converted into the Java-side types held in data.
		    	data.workspace.setWorkspaceAngular(buffer.workspace);						    	
			}
			
			// Allocate Database
			if(buffer.database!=null) {
		    	data.database.setDbAngular(buffer.database);						    	
			}
			
			// Allocate Schedule
			if(buffer.schedule!=null) {
		    	data.schedule.setScheduleAngular(buffer.schedule);						    	
			}
			
			// Queries and scripts are appended to lists that persist across calls, so a second
			// parseBuffer adds its entries after those already loaded.
			if(buffer.queries!=null) {
				for(Query q: buffer.queries) {
					data.queries.add(new QueryJava(q));
				}						    	
			}
			
			if(buffer.scripts!=null) {
				for(Script s: buffer.scripts) {
					data.scripts.add(new ScriptJava(s));
				}						    	
			}
			
			//	
			// Verifica se deve fazer um upload para o GoodData
			//
			if( ( data.workspace.getGDUploadURL()!=null ) && 
					( (data.schedule.getFileFolder()!=null) || (data.queries.size()>0)) ){
				// Uploading needs an upload URL plus something to send: a file folder or at least
				// one query. For example, a URL with no folder and two queries gives true, while a
				// URL with only scripts gives false.
				toUpload = true;
				Logging.writeToLog(5, CNST_MESSAGES.get("UPLOAD_ONLINE"));
			} else {
				toUpload = false;
				Logging.writeToLog(5, CNST_MESSAGES.get("UPLOAD_OFFLINE"));
			}
				
			//
			// Verifica se tem um diretorio local para ler arquivos
			//
			if( data.schedule.getFileFolder()!=null ) {
				
				// Depends only on the schedule's file folder being non-null, whatever the upload
				// setting is.
				hasLocalFiles = true;
				Logging.writeToLog(5, CNST_MESSAGES.get("LOCALFILES_ONLINE"));
			} else {
				hasLocalFiles = false;
				Logging.writeToLog(5, CNST_MESSAGES.get("LOCALFILES_OFFLINE"));
			}
			
			//
			// Verifica se tem queries para rodar
			//
			if( data.queries.size()>0 ) {
				
				// hasQueries and hasScripts are based on list sizes, so with the appending above
				// they count every entry loaded so far.
				hasQueries = true;
				Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERIES_ONLINE"));
			} else {
				hasQueries = false;
				Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERIES_OFFLINE"));
			}
			
			//
			// Verifica se tem scripts para rodar
			//
			if( data.scripts.size()>0 ) {
				
				hasScripts = true;
				Logging.writeToLog(5, CNST_MESSAGES.get("RUNSCRIPTS_ONLINE"));
			} else {
				hasScripts = false;
				Logging.writeToLog(5, CNST_MESSAGES.get("RUNSCRIPTS_OFFLINE"));
			}
			
			
			//
			// Verifica se deve executar o ETL
			//
			if( data.workspace.getGDProcessId()!=null ) {
				// ETL runs whenever the workspace has a process id, independent of the upload
				// flag.
				executeETL = true;
				Logging.writeToLog(5, CNST_MESSAGES.get("ETL_ONLINE"));
			} else {
				executeETL = false;
				Logging.writeToLog(5, CNST_MESSAGES.get("ETL_OFFLINE"));
			} 
			
			Logging.writeToLog(5, CNST_MESSAGES.get("IMPORT_CONFIG_OK"));
			
			
	    } catch (Exception e) {
			// Any failure while mapping or deriving flags is logged with its stack trace and
			// rethrown. Flags set before the failure keep their new values.
			Logging.writeToLog(0, CNST_MESSAGES.get("IMPORT_CONFIG_ERROR"), e);
			throw e;
	    }
    

	}
	
	/**
	 * Analisa o arquivo de configuracao inicial
	 * @param  conf  Configuração lida do arquivo
	 */
	public static void parseConfiguration(Configuration conf) {
		// Unlike parseBuffer, this path catches every exception and only logs it, so the caller
		// gets no signal. Setters that ran before the failure remain applied.
		Logging.writeToLog(5, CNST_MESSAGES.get("CONFIG")); 

		try {
			// Marks the file-based path, in contrast to the buffer path.
			setMode(0);
			
			//Database 
			data.database.setDriverPath(conf.getJdbcDriverPath());
			data.database.setDriverPathURL(conf.getJdbcDriverPath());
			data.database.setDriverClass(conf.getJdbcDriver());
			data.database.setConnectionString(conf.getJdbcUrl());
			data.database.setUsername(conf.getJdbcUsername());
			data.database.setPassword(conf.getJdbcPassword());
			data.database.setOracleSchema(conf.getOracleSchema());
			
			//Extração de parâmetros para processamento do SQL			
			
			setQueryZip(conf.getQueryZip());
			setQueryFolder(conf.getQueryFolder());
			
			// Reached only when all the database setters and both query settings succeeded.
			Logging.writeToLog(5, CNST_MESSAGES.get("CONFIG_OK"));
		} catch (Exception e) {
			Logging.writeToLog(5, CNST_MESSAGES.get("CONFIG_ERROR"));
		}
	}
	
	public static Integer getMode() {
	  return mode;
	}
	
	/**
	 * @param mode the mode to set
	 */
	public static void setMode(Integer mode) {
		// This changes only this class's mode, not the separate mode field in Logging.
		Configuration2.mode = mode;
	}
	
	public static String getIdExecution() {
	  return idExecution;
	}
	
	public static void setIdExecution() {
	  // idExecution becomes the current time in milliseconds since the epoch, written as a decimal
	  // string. For example, one second after the epoch gives "1000", so two calls within the same
	  // millisecond produce the same id.
	  Calendar calendar = Calendar.getInstance();
	  java.util.Date dateTime = calendar.getTime();
	  idExecution= Long.toString(dateTime.getTime());
	}
	
	public static String getQueryZip() {
		return queryZip;
	}
	
	public static void setQueryZip(String queryZip) {
		Configuration2.queryZip=queryZip;
	}

	public static String getQueryFolder() {
		return queryFolder;
	}

	public static void setQueryFolder(String queryFolder) {
		Configuration2.queryFolder=queryFolder;
	}

	
	public static void setPropertiesFilename(String filename){
		//check if filename is in the same folder
		if(FileUtil.existsDirectory(filename)){
			// The given name is kept only when FileUtil.existsDirectory accepts it.
			propertiesFilename = filename;
		} else {
			// Otherwise the name falls back to CNST_DEFAULT_FILENAME, so the getter returns null
			// only until this setter has been called once.
			propertiesFilename = CNST_DEFAULT_FILENAME;
		}

 
	}
	
	public static String getPropertiesFilename(){
		return propertiesFilename;
	}
	
	public static void setEncodingQueryIso(boolean encoding) {
		// Only stored here and read back through getEncodingQueryIso. Nothing in this class acts
		// on it.
		encodingQueryIso = encoding;
	}
	
	public static boolean getEncodingQueryIso() {
		return encodingQueryIso;
	}

	
}
