/*
 * Extracts data from a JDBC database into CSV files. It gathers SQL scripts and queries from a
 * folder, a zip file or the I01 process table, runs the scripts, then runs each query and writes
 * its rows to prefix + name + ".csv" in a fresh temporary directory. Loaders append to the shared
 * DataInterface.data scripts and queries lists, and executeScript and writeResultSet then walk
 * those lists, so loading has to come before running. Queries not marked "completa" run once per
 * calendar month between START_DATE and FINAL_DATE, and each month appends to the same file.
 * Static fields set by the constructor (execution id, log marker, privilege flag, temp directory)
 * are read by both static and instance methods, and extract ends by posting query and run events
 * through Mingle.
 */
package com.lorredex.agent.jdbc;

import au.com.bytecode.opencsv.CSVWriter;

import com.lorredex.agent.DataInterface;
import com.lorredex.agent.Logging;
import com.lorredex.agent.Mingle;
import com.lorredex.agent.Utils;
import com.lorredex.agent.api.GdcRESTApiWrapper;
import com.lorredex.agent.api.NamePasswordConfiguration;
import com.lorredex.agent.model.Entity;
import com.lorredex.agent.types.ETLParameters;
import com.lorredex.agent.types.Query;
import com.lorredex.agent.types.QueryJava;
import com.lorredex.agent.types.SQLParameters;
import com.lorredex.agent.types.Script;
import com.lorredex.agent.types.ScriptJava;
import com.lorredex.agent.util.Decrypt;
import com.lorredex.agent.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class JdbcExtractor
{

	/**
	 * Log texts keyed by short codes; the Logging.writeToLog calls look them up by key, and the
	 * entries with %s are fed to String.format. The map is filled by an instance initializer of an
	 * anonymous HashMap subclass.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>()
	{

		// Needed because the anonymous subclass inherits Serializable from HashMap.
		private static final long	serialVersionUID	= 1L;
		{
			put("TOKEN_VALID", "Início da validação do ambiente."); 	
			put("TOKEN_VALID_OK", "Término da validação do ambiente."); 	
			put("TOKEN_VALID_ERROR", "Ambiente não autorizado para exportação de consultas."); 	
			put("UPLOAD_URL_FILE", "Parâmetro gdc.upload_url não configurado."); 	
			put("UPLOAD_URL_FILE_WARN", "Parâmetro gdc.upload_url não configurado no arquivo "); 	
			put("SHOW_PARAMS", "Início da exibição dos parâmetros SQL."); 	
			put("SHOW_PARAMS_FILE", "Início da exibição dos parâmetros SQL (Arquivo de origem: %s)."); 	
			put("SHOW_PARAMS_OK", "Término da exibição dos parâmetros SQL."); 	
			put("SHOW_PARAMS_ROW", "  Nome: [%s] - SQL: [%s] - Valor: [%s]"); 	
			put("RUNSCRIPTS", "Início da execução das rotinas SQL (Scripts)"); 	
			put("RUNSCRIPTS_OK", "Término da execução das rotinas SQL (Scripts)."); 	
			put("RUNSCRIPTS_ERROR", "Falha na execução das rotinas SQL (Scripts)."); 	
			put("RUNSCRIPT_ENCRYPT", "Executando rotina: [%s]..."); 	
			put("RUNSCRIPT_DECRYPT", "Executando rotina: [%s] --> %s"); 	
			put("RUNSCRIPT_OK", "Rotina executada com sucesso."); 
			put("RUNSCRIPT_ERROR", "Falha na execução da rotina [%s]."); 	
			put("RUNQUERIES", "Início da execução das consultas SQL (Queries)."); 	
			put("RUNQUERIES_OK", "Término da execução das consultas SQL (Queries)."); 
			put("RUNQUERIES_ERROR", "Falha na execução das rotinas SQL (Queries)."); 
			put("RUNQUERY_ENCRYPT", "Executando consulta: [%s]"); 
			put("RUNQUERY_DECRYPT", "Executando consulta: [%s] --> %s");
			put("RUNQUERY_ENCRYPT_MONTH", "Executando consulta para o mês %s: [%s]");
			put("RUNQUERY_DECRYPT_MONTH", "Executando consulta para o mês %s: [%s] --> %s");
			put("QUERY_ISO", "Banco Postgre detectado. Codificando consulta no formato %s");
			put("QUERY_ISO_OK", "Codificação realizada.");
			put("RUNQUERY_FILE", "Consulta executada. Gravando resultado no arquivo %s...");
			put("RUNQUERY_APPEND", "Anexar dados: [%s]");
			put("RUNQUERY_FILE_HEADER", "Gravando cabeçalho do arquivo.");
			put("RUNQUERY_FILE_HEADER_OK", "Cabeçalho gravado.");
			put("RUNQUERY_FILE_DATA", "Gravando dados no arquivo");
			put("RUNQUERY_FILE_DATA_OK", "Dados gravados.");
			put("RUNQUERY_OK", "Consulta executada com sucesso.");
			put("RUNQUERY_MONTH_OK", "Consulta executada com sucesso para o mês %s.");
		}
	};
		
		
	
	/**
	 * Vendor error codes that validateQuery treats as an unknown-column failure; any other code
	 * ends its retry loop with the query unchanged.
	 */
	public static final int ERROR_COLUMN_SQLSERVER = 207;
	public static final int ERROR_COLUMN_ORACLE = 904;
	public static final int ERROR_COLUMN_DB2 = -206;
	public static final int ERROR_COLUMN_POSTGRES = 7;
	public static final int ERROR_COLUMN_PROGRESS = -210074;
	public static final int ERROR_COLUMN_MYSQL = 1054;
	public static final int ERROR_COLUMN_INFORMIX = -217;
	/**
	 * Doubles as the name of the folder holding monthly query files and as the execution-mode
	 * value for monthly queries; any mode other than "completa" is run month by month.
	 */
	public static final String MEN_DIR = "mensal";
	/**
	 * Set by getProcessTableQuery; readQueryTable and executeByFilial read I01_TPEXTR only when it
	 * is true, since a missing column cannot be fetched by name.
	 */
	public static boolean existTpextr = false;
	
	
    private static Logger log = org.apache.logging.log4j.LogManager.getLogger(JdbcExtractor.class
    		.getName());
    /**
     * Per-run buffer of I01 fact rows shared across branches, keyed by entity + "." + company;
     * recreated by each executeByFilial call and drained by flush.
     */
    private Map<String, Entity> sharedFacts;
    /**
     * These statics are overwritten by every constructor call and read by the static methods, so
     * an instance must be built before those methods run.
     */
    private static String idExecution;
    private static boolean hasPrivileges = false;
    private static File tmpDir = null;
    private static String ISO8859  = "ISO-8859-1";
    /**
     * Name of the process table probed by extract and named in its error messages.
     */
    private static String processTable = "I01";
    private static Marker SERVER_LOCAL_MARKER;
    /**
     * One event map per finished query execution, so a monthly query adds one per month;
     * minglePostQuery sends the whole list.
     */
    private List<Map<String, String>> mingleQueries = new ArrayList<Map<String, String>>();
    
	
	/**
	 * Reads the execution id, builds the log marker, checks the workspace token and creates the
	 * temp directory, in that order.
	 */
	public JdbcExtractor(){
		
		idExecution = DataInterface.idExecution; 
		// The marker name embeds the id in a JSON-like fragment; id 42 gives
		// idExecution":"42","server":"Local. It is passed to the log calls below.
		SERVER_LOCAL_MARKER = MarkerManager.getMarker("idExecution\":\"" + idExecution + "\"," + "\"server\":\"" + "Local");
		// This contacts the remote API with a login when an upload URL is configured, so building
		// an instance can take a network round trip.
		hasPrivileges = tokenWithPrivileges();
		tmpDir = createTempDir();
	}
	
	/**
	 * Asks the database itself to evaluate a date parameter and returns it as a Date, or null when
	 * the query or the parse fails.
	 */
	protected Date prepareParamDate(Connection conn,SQLParameters paramDate, SQLParameters mask){
		
		Date paramDatePrepared = null;
		// paramDate.value is inserted as SQL text, so a value of CURRENT_DATE on an Oracle driver
		// yields SELECT CURRENT_DATE AS PARAMDATE FROM DUAL. Drivers without a dummy-table branch
		// get no FROM clause.
		String query = "SELECT " + paramDate.value + " AS PARAMDATE";
		if(DataInterface.data.database.getDriverClass().toUpperCase().contains("ORACLE")){
			query = query + " FROM DUAL";
		}else if(DataInterface.data.database.getDriverClass().toUpperCase().contains("DB2")){
			query = query + " FROM SYSIBM.SYSDUMMY1";
		}else if(DataInterface.data.database.getDriverClass().toUpperCase().contains("OPENEDGE")){
			query = query + " FROM SYSPROGRESS.SYSCALCTABLE";
		}
		
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			// If several rows came back, the last one wins.
			while(rs.next()) {

				// An empty DATE_MASK means the column is read as a SQL date. Otherwise its text is
				// parsed with the mask; mask yyyyMMdd turns "20240115" into 15 January 2024.
				if(mask.value.equals("")){
					paramDatePrepared = rs.getDate("PARAMDATE");		
				}else{
					SimpleDateFormat sdf = new SimpleDateFormat(mask.value);
					paramDatePrepared = sdf.parse(rs.getString("PARAMDATE"));
				}

			}
		} catch (SQLException sql) {
			log.error(SERVER_LOCAL_MARKER, "Erro ao obter os parâmetros de data inicial e final da extração: " + sql.getMessage() + Arrays.toString(sql.getStackTrace()) + "\n");
		} catch(Exception e) {
			
			log.error(e.getMessage());
		}
		// Callers get null after any logged failure. In writeResultSet a null date makes the month
		// loop throw, and that query is then logged and skipped.
		return paramDatePrepared; 
		
	}
	
	/**
	 * Chooses where queries and scripts come from, runs them, posts the Mingle events and returns
	 * the temp directory, or null when no query was loaded.
	 */
	public File extract() throws Exception {
		
		Connection conn = JdbcConnector.connect();
		String source = null; 
		// This local is set to true and hides the static field, so the folder branch below depends
		// only on the lists being non-null; the static field still sets canDecrypt on each loaded
		// item.
		boolean hasPrivileges = true;
		ArrayList<String> queryFiles = new ArrayList<String>();
		ArrayList<String> scriptFiles = new ArrayList<String>();
		
		showParams();
		if(DataInterface.data.database.getOracleSchema() != null
				&& !DataInterface.data.database.getOracleSchema().isEmpty()) {
			// Runs only when an Oracle schema is configured. A failure is logged inside and the
			// run continues with the session's default schema.
			oracleAlterSession(conn);
		}
		// Any mode other than 0 skips every loader and runs whatever scripts and queries
		// DataInterface.data already holds.
		if (DataInterface.getMode() == 0) {
			String queryFolder = DataInterface.data.schedule.getQueryFolder(); 
			String scriptFolder = DataInterface.data.schedule.getScriptFolder();
			
			// With a script folder set, query files are listed with that folder excluded, and
			// scripts come from the subfolder queryFolder/scriptFolder.
			if((scriptFolder != null) && !scriptFolder.isEmpty()){
				queryFiles = listExecFiles(queryFolder,scriptFolder);
				scriptFiles = listExecFiles(queryFolder + '/' + scriptFolder);
			}else{
				queryFiles = listExecFiles(queryFolder);
				scriptFiles = null;
			}
			// Only when both lists are empty does extract fall back, in order, to the zip file,
			// then the I01 table, then the properties route.
			if((scriptFiles == null || scriptFiles.isEmpty()) && queryFiles.isEmpty()){
				if(DataInterface.data.schedule.getZipFolder() != null){
					source = ".zip";
					readQueryZip();
					readScriptZip();
					executeScript(conn);
					writeResultSet(conn);
				} else if (existTable(processTable,conn)){
					source = processTable;
					String query = getProcessTableQuery(conn);
					// Chooses the per-branch loader only when I01 has the branch columns and at
					// least one row carries an I01_FILANT value.
					if (isFilialExecution(conn, query)) {
						executeByFilial(conn, query, tmpDir, hasPrivileges);
					} else {
						readQueryTable(conn, query, tmpDir, hasPrivileges);
					}
					writeResultSet(conn);
				}else{
					// readQueryProperties closes conn in its finally block, so this branch reaches
					// the close below with a closed connection, which JDBC treats as a no-op.
					source = ".properties";
					readQueryProperties(conn);
				}
			} else{
				source = "folder";
				// Scripts are loaded and executed before queries are loaded and written.
				if((scriptFiles != null) && hasPrivileges){
					readScriptFile(scriptFiles);
					executeScript(conn);
				}
				if((queryFiles != null) && hasPrivileges){
					readQueryFile(queryFiles);
					writeResultSet(conn);
				}
			}
		} else{
			executeScript(conn);
			writeResultSet(conn);
		}
		// Events go out in this order: the per-query list, then the connection is closed, then the
		// run summary tagged with source, which stays null in the mode-other-than-0 branch.
		minglePostQuery();
		conn.close();
		minglePostRunning(source);
		// The queries list is the shared one, so items loaded before this call also count toward
		// the size test.
		return (DataInterface.data.queries.size() == 0 ? null : tmpDir);
		
	}
	
    /**
     * Rewrites a SELECT so that it runs despite columns missing from the table, by probing it with
     * an always-false filter and blanking each column named in an unknown-column error.
     */
    public static String validateQuery(Connection conn, String query ) throws SQLException {

    	Statement stmt = null;
    	String[] columnsList = null;
    	String errorMsg = "";
    	String auxQuery = "";
    	boolean isQryOk = false;
    	columnsList = extractColumns(query);
    	
    	while(!isQryOk){
    			try {
	    			stmt = conn.createStatement();
	    			auxQuery = query; 
	    			// Only the upper-case WHERE is detected, and every occurrence is rewritten:
	    			// SELECT A FROM T WHERE X = 1 becomes SELECT A FROM T  WHERE 1 = 2 AND  X = 1,
	    			// which returns no rows but still makes the database check every column.
	    			if (auxQuery.contains("WHERE")){
	    				auxQuery = auxQuery.replace("WHERE", " WHERE 1 = 2 AND ");
	    			}else{
	    				auxQuery = auxQuery + " WHERE 1 = 2 ";
	    			}
	    			
	    			stmt.executeQuery(auxQuery);
	    			isQryOk = true;
    			} catch(SQLException e){
    				
    				// For an unknown-column code the loop retries after blanking. Any other error
    				// sets isQryOk and returns the query as it stands, without rethrowing.
    				if (e.getErrorCode() == ERROR_COLUMN_POSTGRES 
    					|| e.getErrorCode() == ERROR_COLUMN_ORACLE
    					|| e.getErrorCode() == ERROR_COLUMN_SQLSERVER 
    					|| e.getErrorCode() == ERROR_COLUMN_PROGRESS
    					|| e.getErrorCode() == ERROR_COLUMN_DB2
    					|| e.getErrorCode() == ERROR_COLUMN_MYSQL
    					|| e.getErrorCode() == ERROR_COLUMN_INFORMIX){
    					
    					boolean lContain = false;
    					errorMsg = e.getMessage();
    					errorMsg = errorMsg.replace("\"","");
    					errorMsg = errorMsg.replace("'","");
    					// The column list comes from the first query and is not rebuilt. Example:
    					// SELECT A, B FROM T with an error naming B becomes SELECT A, '' FROM T,
    					// then the next probe succeeds and the loop ends.
    					for(String column: columnsList){
    						if(errorMsg.toUpperCase().contains(column.trim().toUpperCase())){
    							// Word boundaries keep a column such as I01_FILIAL from matching
    							// inside a longer name, and the replacement '' leaves a constant
    							// empty-string column in its place.
    							query = query.replaceAll("\\b"+column.trim()+"\\b", "''");
    							isQryOk = false;
    							lContain = true;
    						}
    					}
    					// If no listed column appears in the message, the loop stops instead of
    					// retrying the same failing probe forever.
    					if(!lContain) isQryOk = true;
    				}else isQryOk = true;
    	        	
    			}finally {
    				if (stmt != null) { stmt.close(); }
    			}
    	}
    	
    	return query; 
    }
    
    public static String[] extractColumns(String query){
    	
    	// Column list starts right after "SELECT "
    	int posicaoSelect = 7;
    	// The query must start with "SELECT " (seven characters) and contain FROM. For SELECT
    	// I01_ENTITY, I01_TYPE FROM I01 the result is "I01_ENTITY" and " I01_TYPE ", which callers
    	// trim; without a FROM, substring throws StringIndexOutOfBoundsException.
    	int posicaoFrom = query.toUpperCase().indexOf("FROM");
    	String[] columnsList = null;

    	query = query.substring(posicaoSelect,posicaoFrom);
    	columnsList =  query.split(",");

    	return columnsList;
    	
    }
    
	/**
	 * Loads one query per I01 row, decrypts it and adds it under the name entity.company, so rows
	 * for the same pair write into one CSV file. Returns the number of rows added.
	 */
	protected int readQueryTable(Connection conn,String sql, File tmpdir, boolean showQueriesAllow) throws IOException{
		
		int extract = 0;
		
		try {
			Statement stmt = conn.createStatement();
	
			log.info(SERVER_LOCAL_MARKER, "Início da geração dos arquivos de dados \n");
			
			log.info(SERVER_LOCAL_MARKER, "Conectado ao banco de dados");
			
			try (ResultSet rs = stmt.executeQuery(sql)) {
				
				while(rs.next()){ 
					
					String entity	 = rs.getString("I01_ENTITY").trim();
					String company   = rs.getString("I01_EMPRES").trim();
					String crypt     = rs.getString("I01_CRYPT");
					String query     = ""; 
					byte[] ablob 	 = null;
					Blob blob 	 = null;
					// The driver is matched by substring; PostgreSQL rows are read as a byte
					// array, others through a Blob whose full length is copied, cast to int.
					if (DataInterface.data.database.getDriverClass().toUpperCase().contains("POSTGRE")) 
					{
						ablob  = rs.getBytes("I01_QUERY");
						query = new String(ablob);
					}
					else
					{
						blob = rs.getBlob("I01_QUERY");
					    query = new String(blob.getBytes(1,(int)blob.length()));
					}
					
					// Without the I01_TPEXTR column every query is full ("P"); a stored "M" marks
					// it monthly through addQuery.
					String tpextr = "P";
					if(existTpextr){
						tpextr = rs.getString("I01_TPEXTR").trim();
					}
					// I01_CRYPT names the method Decrypt applies to this row's text.
					query = Decrypt.decrypt(query.trim(), crypt);
					addQuery(entity + "." + company, query, "M".equals(tpextr));
					extract ++;
				}
	 
				
			} catch (SQLException sqlError){
				
				log.error(SERVER_LOCAL_MARKER, "Erro ao recuperar queries: " + sqlError.getMessage() + "\n");
			}finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}catch (Exception e){
			log.error(SERVER_LOCAL_MARKER, String.format("Erro ao extrair dados da tabela de processos %s. Tabela não existe ou sem permissão de leitura. Erro: %s\n ",processTable,e.getMessage()));
		}
			
		log.info(SERVER_LOCAL_MARKER, "Fim da geração dos arquivos de dados \n");
	
		return extract;
	}
	
	/**
	 * Reserves a unique name with createTempFile, then deletes that file and creates a directory
	 * under the same name. On IOException it returns null.
	 */
	private File createTempDir() {
		
		File tmpdir = null;

		try {
			// The empty suffix makes the directory name just the gdca-jdbc- prefix plus the
			// generated part.
			tmpdir = File.createTempFile("gdca-jdbc-", "");
			tmpdir.delete();
			tmpdir.mkdir();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return tmpdir;
	}
	
	/**
	 * Qualifies a table name with a schema alias. With alias S and field SA1, "FROM SA1 WHERE"
	 * becomes "FROM S.SA1 WHERE", and " SA1 " elsewhere becomes " S.SA1 "; a null alias leaves the
	 * query unchanged.
	 */
	public String alias(String jdbcAlias,String query,String field){
		
		if(jdbcAlias != null){
			query = query.replace("FROM " + field, "FROM " + jdbcAlias + "." + field);
			query = query.replace(" " + field + " ", " " + jdbcAlias + "." + field + " ");
		}
		
		return query;
		
	}
	
	/**
	 * Turns each listed file into a query named after its file name, with ids 0, 1, 2… taken from
	 * list position.
	 */
	private void readQueryFile(ArrayList<String> files) throws IOException {

		Integer extract = 0;
		String line = "";
		String query = "";

		log.info(SERVER_LOCAL_MARKER, "Início da geração dos arquivos de dados (Via pasta {}) \n", DataInterface.data.schedule.getQueryFolder());
		
		for (String file : files) {
			Query q = new Query();
			q.id = extract;
			q.scheduleId = 0;
			q.name = (new File(file)).getName();
			// A file whose parent folder is named exactly "mensal" is monthly; for example,
			// queries/mensal/SA1.sql runs per month, and queries/SA1.sql runs once.
			q.executionMode = MEN_DIR.equals((new File(file)).getParentFile().getName()) ? MEN_DIR : "completa";
			q.canDecrypt = hasPrivileges;
			query = "";
			BufferedReader reader = new BufferedReader(new FileReader(file)); 
			// Lines are joined with a space, so the query becomes a single line.
			while ((line = reader.readLine()) != null) {
				query = query + line + " ";
			}
			q.query = query;
			reader.close();
			
			DataInterface.data.queries.add(new QueryJava(q));
			extract++;
		}
		
		log.info(SERVER_LOCAL_MARKER, "Fim da geração dos arquivos de dados (Via pasta {}) \n", DataInterface.data.schedule.getQueryFolder());
	}
	
	/**
	 * Adds a query read from the process table or a zip to the configured queries, to be run by
	 * writeResultSet; a monthly one runs once per month.
	 */
	private void addQuery(String name, String query, boolean monthly) {
		Query q = new Query();
		// The id is the list size at insertion, so it continues the numbering of items already
		// loaded.
		q.id = DataInterface.data.queries.size();
		q.scheduleId = 0;
		q.name = name;
		q.query = query;
		q.executionMode = monthly ? MEN_DIR : "completa";
		q.canDecrypt = hasPrivileges;
		DataInterface.data.queries.add(new QueryJava(q));
	}
	
	/**
	 * Logs every SQL parameter at level 5, with the properties file name when one was given, and
	 * logs nothing when there are none.
	 */
	private void showParams()
	{
		SQLParameters[] params = DataInterface.data.schedule.getSQLParameters();
		
		if(params.length > 0) 
		{
			if(DataInterface.getPropertiesFilename() == null) {
				Logging.writeToLog(5, CNST_MESSAGES.get("SHOW_PARAMS"));				
			}
			else {
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("SHOW_PARAMS_FILE"), FileUtil.getFullName(DataInterface.getPropertiesFilename(), ".properties")));
			}
			for(SQLParameters param : params) {
				// The second value is S when the parameter is flagged sql, otherwise N.
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("SHOW_PARAMS_ROW"), param.name, (param.sql ? "S" : "N"), param.value));
			}
			Logging.writeToLog(5, CNST_MESSAGES.get("SHOW_PARAMS_OK"));
		}
	}
	
	/**
	 * Replaces <<NAME>> placeholders with parameter values as plain text. Scripts and full-mode
	 * queries use this version, so their date placeholders get the raw START_DATE and FINAL_DATE
	 * values.
	 */
	private static String changeQuery(String query)
	{
		// Replace parameters		
		SQLParameters[] params = DataInterface.data.schedule.getSQLParameters();
				
		if(params.length > 0) 
		{
			for(SQLParameters param : params) {	
				// The three date names are matched in both all-upper and all-lower case; a
				// parameter named start_date replaces <<START_DATE>> and <<start_date>>, but not
				// <<Start_Date>>. Other names must match exactly.
				if(param.name.toUpperCase().equals("START_DATE") || param.name.toUpperCase().equals("FINAL_DATE") || param.name.toUpperCase().equals("EXTRACTION_DATE")){
					query = query.replace("<<" + param.name.toUpperCase() + ">>", param.value);
					query = query.replace("<<" + param.name.toLowerCase() + ">>", param.value);
				}else{
					query = query.replace("<<" + param.name + ">>", param.value);
				}
			}
		}		
			
		return query;
	}
	
	/**
	 * Substitutes <<NAME>> placeholders, replacing START_DATE and FINAL_DATE with the month bounds
	 * given as yyyyMMdd. When DATE_MASK is empty, the bounds are first wrapped in the driver's
	 * date conversion. For example, with SQL Server, 20240101 becomes CONVERT(DATE, '20240101',
	 * 112), and style 112 is yyyymmdd. The driver is matched by substring on the class name.
	 * Drivers other than SQL Server, Oracle and OpenEdge get a CAST to DATE.
	 */
	private String changeQuery(String query, String startDate, String finalDate) 
	{
		// Replace parameters		
		SQLParameters[] params = DataInterface.data.schedule.getSQLParameters();
		
		// The DATE_MASK parameter is read without a null check. With a non-empty mask the bounds
		// are inserted bare, so <<START_DATE>> becomes 20240101 with no quotes.
		if(DataInterface.data.schedule.getSQLParameterByName("DATE_MASK").value.equals("")){
			
			if(DataInterface.data.database.getDriverClass().toUpperCase().contains("SQLSERVER")){

				startDate =  "CONVERT(DATE, '" + startDate + "', 112)";
				finalDate = "CONVERT(DATE, '" + finalDate + "', 112)";
				
			}else if(DataInterface.data.database.getDriverClass().toUpperCase().contains("ORACLE")){

				startDate =  "TO_DATE('" + startDate + "', 'YYYYMMDD')";
				finalDate = "TO_DATE('" + finalDate + "', 'YYYYMMDD')";
				
			}else if(DataInterface.data.database.getDriverClass().toUpperCase().contains("OPENEDGE")){

				startDate =  "TO_DATE('" + startDate + "', 'yyyyMMdd')";
				finalDate = "TO_DATE('" + finalDate + "', 'yyyyMMdd')";				
								
			}else{ 
				// For example, a PostgreSQL or DB2 driver yields CAST('20240101' AS DATE).
				startDate = "CAST('" + startDate + "' AS DATE)";
				finalDate = "CAST('" + finalDate + "' AS DATE)";
			}
		}
			
		if(params.length > 0) 
		{
			for(SQLParameters param : params) {	
				
				if(param.name.toUpperCase().equals("START_DATE")){
					
					query = query.replace("<<" + param.name.toUpperCase() + ">>", startDate);
					query = query.replace("<<" + param.name.toLowerCase() + ">>", startDate);
					
				}else if(param.name.toUpperCase().equals("FINAL_DATE")){
					
					query = query.replace("<<" + param.name.toUpperCase() + ">>", finalDate);
					query = query.replace("<<" + param.name.toLowerCase() + ">>", finalDate);
										
				}else if(param.name.toUpperCase().equals("EXTRACTION_DATE")){
					query = query.replace("<<" + param.name.toUpperCase() + ">>", param.value);
					query = query.replace("<<" + param.name.toLowerCase() + ">>", param.value);
				}else{
					query = query.replace("<<" + param.name + ">>", param.value);
				}
					
			}
		}		
			
		return query;
	}

	/**
	 * The full I01 column list is probed through validateQuery, so columns missing in a given
	 * installation come back as '' instead of failing the select. setExistTpextr also records
	 * whether I01_TPEXTR exists.
	 */
	public static String getProcessTableQuery(Connection conn) throws SQLException{

		// The flag is set before the probe, because validateQuery would turn a missing I01_TPEXTR
		// into '' and the column could then not be read by name.
		existTpextr = setExistTpextr(conn);
		String query = "SELECT I01_ENTITY, I01_TYPE, I01_EMPRES, I01_QUERY, I01_CRYPT, I01_FILANT, I01_FILIAL, I01_TPEXTR FROM I01";
		query = validateQuery(conn,query);
		
		return query;
		
	}
	
	private ArrayList<String> listExecFiles(String queryFolder){
		
		 return listExecFiles(queryFolder, null);
		 
	}
	
	
	/**
	 * Two calls add into the same list, txt files first, then sql files; folderException is passed
	 * through for FileUtil to skip.
	 */
	private ArrayList<String> listExecFiles(String queryFolder,String folderException){

    	ArrayList<String> files = new ArrayList<String>();
		FileUtil.listFile(files,queryFolder,"txt",folderException);
		FileUtil.listFile(files,queryFolder,"sql",folderException);
		return files;
		
	}

	/**
	 * Returns a new array on each call, holding the tokens validToken accepts.
	 */
	public static  String[] authorizedTokens(){
		
		final String TOKENS[] = {"<AUTHORIZED_TOKEN_1>","<AUTHORIZED_TOKEN_2>","<AUTHORIZED_TOKEN_3>",
				"<AUTHORIZED_TOKEN_4>","<AUTHORIZED_TOKEN_5>","<AUTHORIZED_TOKEN_6>","<AUTHORIZED_TOKEN_7>",
				"<AUTHORIZED_TOKEN_8>","<AUTHORIZED_TOKEN_9>","<AUTHORIZED_TOKEN_10>"};
		
		return TOKENS;
		
	}
	
	/**
	 * Exact, case-sensitive comparison, so a null token never matches and returns false.
	 */
	public static boolean validToken(String token){
		
		for(String authToken: authorizedTokens()){

			if(authToken.equals(token)){	
				return true;
			}
			
		}
		return false;
		
	}
	
	/**
	 * Decides whether query and script text may be written to the logs; the result becomes
	 * canDecrypt on every loaded item.
	 */
	public static boolean tokenWithPrivileges(){
		
		boolean isValid = false;	
		isValid = (DataInterface.data.workspace.getGDUploadURL() != null ? true : false);
		if(isValid){

			GdcRESTApiWrapper restApi = 
					new GdcRESTApiWrapper(new NamePasswordConfiguration(DataInterface.data.workspace.getGDUploadProtocol(), 
							DataInterface.data.workspace.getGDEnvironment(),
							DataInterface.data.workspace.getUsername(),
							DataInterface.data.workspace.getPassword()));
			
			// The login happens first, then the project token of the configured workspace is
			// checked, then the session is logged out.
			restApi.login();
			String token = restApi.getProjectToken(DataInterface.data.workspace.getGDWorkspaceId());
			isValid = validToken(token);
			restApi.logout();
		
		}else{
			// Without an upload URL it logs a level-1 warning and returns false, naming the
			// properties file when there is one.
			if(DataInterface.getPropertiesFilename() == null) {
				Logging.writeToLog(1, CNST_MESSAGES.get("UPLOAD_URL_FILE"), null);				
			}
			else {
				Logging.writeToLog(1, CNST_MESSAGES.get("UPLOAD_URL_FILE_WARN") + DataInterface.getPropertiesFilename(), null);	
			}
		}
		
		return isValid;
		
	}
	
	/**
	 * Loads every .txt or .sql zip entry outside the script folder as a query, decrypting each
	 * entry's text with RC4.
	 */
	private void readQueryZip() throws Exception{
		
		int extract = 0;
		
		log.info(SERVER_LOCAL_MARKER, "Início da geração dos arquivos de dados (Via arquivo zip: {}). \n", DataInterface.data.schedule.getZipFolder());
		
		if(FileUtil.existsDirectory(DataInterface.data.schedule.getZipFolder())){
			
			log.info(SERVER_LOCAL_MARKER, "Início da execução dos scripts (Via arquivo zip {}) \n", DataInterface.data.schedule.getScriptFolder());
			log.info(SERVER_LOCAL_MARKER, "Fim da execução dos scripts (Via arquivo zip {}) \n", DataInterface.data.schedule.getScriptFolder());
			
			 ZipFile zipFile = new ZipFile(DataInterface.data.schedule.getZipFolder());
			 Enumeration<? extends ZipEntry> fileZip = zipFile.entries();
			 
			 log.info(SERVER_LOCAL_MARKER, "Início da geração dos arquivos de dados (Via arquivo zip {}) \n", DataInterface.data.schedule.getZipFolder());
		
			 while(fileZip.hasMoreElements()){
			 
				 ZipEntry zipFileName = fileZip.nextElement(); 
				 // The match is a case-insensitive substring of the entry path, so entries under
				 // the script folder are left for readScriptZip.
				 if(!zipFileName.getName().toUpperCase().contains(DataInterface.data.schedule.getScriptFolder().toUpperCase())){  
					 
					 if(zipFileName.getName().toUpperCase().endsWith(".TXT") || zipFileName.getName().toUpperCase().endsWith(".SQL")){  
			             
						 String query = "";
					     String line = "";		
			             String fileName = zipFileName.getName();
		            	 // Separators are unified to backslashes before taking the last segment.
		            	 // "queries/mensal/SA1.sql" becomes "SA1.sql", and the extension stays in
		            	 // the query name, so the CSV is prefix + "SA1.sql.csv".
		            	 fileName = fileName.replace("/", "\\");
			             fileName = fileName.substring(fileName.lastIndexOf("\\") + 1,fileName.length());
			             String tableName = fileName.split("\\.")[0];
			            
						 
			             BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipFileName))); 
						 while ((line = reader.readLine()) != null) {
							 query = query + line + " ";
						 }
						 query = Decrypt.decrypt(query.trim(), "RC4");
						 // Monthly when any part of the entry path contains "mensal" in any case;
						 // "queries/mensal/SA1.sql" qualifies.
						 addQuery(fileName, query, zipFileName.getName().toUpperCase().contains(MEN_DIR.toUpperCase()));
						 
						 reader.close();

					}
			
				 }
				 
				 extract++;		 
			 }
			 
			 zipFile.close();
			 log.info(SERVER_LOCAL_MARKER, "Desconectado do banco de dados\n");
			
		}else{
			log.error(SERVER_LOCAL_MARKER, String.format("Arquivo zip não encontrado: " + DataInterface.data.schedule.getZipFolder() + "\n"));
		}
		
		log.info(SERVER_LOCAL_MARKER, "Fim da geração dos arquivos de dados (Via arquivo zip: {}). \n", DataInterface.data.schedule.getZipFolder());
	}
	
	/**
	 * Loads zip entries under the script folder as scripts, each decrypted with RC4 and appended
	 * to the shared scripts list.
	 */
	private int readScriptZip() throws Exception{
		
		int extract = 0;
	    ZipFile zipFile = new ZipFile(DataInterface.data.schedule.getZipFolder());
		Enumeration<? extends ZipEntry> fileZip = zipFile.entries();			 
	    log.info(SERVER_LOCAL_MARKER, "Conectado ao banco de dados\n");
		 
	    while(fileZip.hasMoreElements()){
			 
			 ZipEntry zipFileName = fileZip.nextElement(); 
			 if(zipFileName.getName().toUpperCase().contains(DataInterface.data.schedule.getScriptFolder().toUpperCase())){  
				 
				 // && binds tighter than ||, so this reads ".TXT" or (script folder and ".SQL");
				 // inside this block the folder test already holds, so .txt and .sql entries both
				 // qualify.
				 if(zipFileName.getName().toUpperCase().endsWith(".TXT")|| zipFileName.getName().toUpperCase().contains(DataInterface.data.schedule.getScriptFolder().toUpperCase()) && zipFileName.getName().toUpperCase().endsWith(".SQL")){  
		             
		            String fileName = zipFileName.getName();
		            fileName = fileName.replace("/", "\\");
		            fileName = fileName.substring(fileName.lastIndexOf("\\") + 1,fileName.length());		             
		             
			        BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipFileName)));
			        String line = "";
				    String script = "";
					while ((line = reader.readLine()) != null) {
					    // Script lines keep their line breaks, unlike queries, which are joined
					    // with spaces.
					    script = script + line + "\n"; 
					}		
					script = Decrypt.decrypt(script.trim(), "RC4");
				    reader.close();
				    Script s = new Script();
				    s.id = DataInterface.data.scripts.size();
				    s.scheduleId = 0;
				    s.name = fileName;
				    s.script = script;
				    s.canDecrypt = hasPrivileges;
				    DataInterface.data.scripts.add(new ScriptJava(s));
					
			}
			
		 }
			 
		 // The returned count covers every entry visited, whether or not it became a script.
		 extract++;
		 
	 }
		 
	 zipFile.close();
	 
	 return extract;
	}
	
	/**
	 * Any exception from the probe counts as a missing table, so connection problems also return
	 * false.
	 */
	protected boolean existTable(String tableName, Connection conn) throws SQLException{
		boolean existTb = true;
		try (Statement stmt = conn.createStatement()) {

			// WHERE 1=2 makes the database resolve the table without returning rows.
			String query = "SELECT * FROM " + tableName +  " WHERE 1=2"; 
			stmt.executeQuery(query);
			
		}catch (SQLException sql){
			existTb = false;
			log.error(SERVER_LOCAL_MARKER, String.format("Erro ao verificar se existe a tabela %s ",tableName) + sql.getMessage() + sql.getStackTrace() + "\n");
		}catch(Exception e){
			existTb = false;
			log.error(SERVER_LOCAL_MARKER, String.format("Erro na verificação da Tabela de Processos %s, verifique a conexão com o banco de dados",tableName) + e.getMessage() + "\n");
		}
		if (!existTb)
			log.info(SERVER_LOCAL_MARKER, String.format("A tabela %s não foi encontrada na base de dados!",tableName) + "\n");
		
		return existTb;
	}

	/**
	 * Full-mode runs pass "0" as the month label, which then appears as "mes" in the Mingle event.
	 */
	private void executeQuery(Statement stmt, QueryJava qj, String query) throws SQLException, IOException {
		executeQuery(stmt, qj, query, "0");
	}
	
	/**
	 * Runs one query, writes every result set it returns to the query's CSV, and records a Mingle
	 * event with the timing once the results are exhausted.
	 */
	private void executeQuery(Statement stmt, QueryJava qj, String query, String mes) throws SQLException, IOException {

		ResultSet rs = null;
		boolean append = false;
		long startTime = 0;
		long stopTime = 0;
		// When the option is on and the driver is PostgreSQL, the UTF-8 bytes are reread as
		// ISO-8859-1, one character per byte, so "ç" becomes the two characters "Ã§".
		if(DataInterface.getEncodingQueryIso()){
			if (DataInterface.data.database.getDriverClass().toUpperCase().contains("POSTGRE"))
			{
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("QUERY_ISO"), ISO8859));
				query = new String(query.getBytes("UTF-8"), ISO8859);
				Logging.writeToLog(5, CNST_MESSAGES.get("QUERY_ISO_OK"));
			}
		}
		
		// The query name is logged at level 2, and the full SQL at level 5 only when canDecrypt is
		// set.
		if(qj.getExecutionMode() != null && qj.getExecutionMode().equals("completa")) {
			Logging.writeToLog(2, String.format(CNST_MESSAGES.get("RUNQUERY_ENCRYPT"), qj.getName()));
			if(qj.getCanDecrypt()) {
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("RUNQUERY_DECRYPT"), qj.getName(), query));
			}
		}
		else {
			Logging.writeToLog(2, String.format(CNST_MESSAGES.get("RUNQUERY_ENCRYPT_MONTH"), mes, qj.getName()));
			if(qj.getCanDecrypt()) {
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("RUNQUERY_DECRYPT_MONTH"), mes, qj.getName(), query));
			}
		}
		startTime = System.currentTimeMillis();
		// execute handles both queries and statements. The loop below walks each result via
		// getMoreResults and ends only when there is no result set and the update count is -1.
		boolean isResultSet = stmt.execute(query);
		
		while (true) {
			if (isResultSet) {
				
				rs = stmt.getResultSet();
			
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("RUNQUERY_FILE"), 
						DataInterface.data.schedule.getPrefix() + qj.getName().trim() + ".csv"));
				
				File file = new File(tmpDir.getAbsolutePath() + File.separator + 
						DataInterface.data.schedule.getPrefix() + qj.getName().trim() + ".csv");
				
				// A file left by an earlier month or an earlier result set is appended to, so
				// every month of a query lands in one CSV.
				if(file.exists() && !file.isDirectory()) { 
				    append = true;
				}
				else {
					append = false;
				}
				
				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("RUNQUERY_APPEND"), (append ? "S" : "N")));
				
				// Comma separator, double quote as both quote and escape character, and "\n" line
				// ends; the file is UTF-8.
				CSVWriter csv = new CSVWriter(new OutputStreamWriter(
						new FileOutputStream(file,append),"UTF-8"), ',', '"', '"',"\n");
	
				ResultSetMetaData rsmd = rs.getMetaData();
				String[] row = new String[rsmd.getColumnCount()];
	
				// The header comes from the first writer's column names only; later appends assume
				// the same columns.
				if(!append) {
			
					Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERY_FILE_HEADER"));
					for (int i=1; i<=rsmd.getColumnCount(); i++) {
					   row[i-1] = rsmd.getColumnName(i);
					}
					csv.writeNext(row);
					Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERY_FILE_HEADER_OK"));
				}
	
				Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERY_FILE_DATA"));
				while(rs.next()) {
					for (int i=1; i<=rsmd.getColumnCount(); i++) {
						// National character types are read with getNString, and others with
						// getString.
						row[i-1] = (rsmd.getColumnType(i) == Types.NVARCHAR || rsmd.getColumnType(i) == Types.NCHAR ||
							rsmd.getColumnType(i) == Types.LONGNVARCHAR) ? rs.getNString(i) : rs.getString(i);
						// SQL NULL becomes an empty field, so NULL and '' look the same in the
						// CSV.
						row[i-1] = (row[i-1] == null) ? "" : row[i-1];
					}
					csv.writeNext(row);
				}
				Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERY_FILE_DATA_OK"));
				csv.close();
				rs.close();
			} else {
				// Update counts other than -1 are passed over without output; -1 with no result
				// set marks the end of all results.
				if (stmt.getUpdateCount() == -1) {
					stopTime = System.currentTimeMillis();
					// The event and timing are recorded once per call, after the last result.
					mingleQueries.add(mingleAddQuery(qj.getName(), query, mes));
					if(qj.getExecutionMode() != null && qj.getExecutionMode().equals("completa")) {
						Utils.writeQueryTime(startTime, stopTime,
								CNST_MESSAGES.get("RUNQUERY_OK"));
					}
					else {
						Utils.writeQueryTime(startTime, stopTime,
								String.format(CNST_MESSAGES.get("RUNQUERY_MONTH_OK"), mes));
					}
					return;
				}
			}
			isResultSet = stmt.getMoreResults();
		}
	}
	
	/**
	 * Runs every loaded query, one Statement per query. An exception in one query is logged and
	 * the next query still runs.
	 */
	private void writeResultSet(Connection conn) {
		ResultSet rs = null;
		String queryChanged = null;
		
		Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERIES"));
		
		for (QueryJava qj : DataInterface.data.queries) {
			try (Statement stmt = conn.createStatement()) {
				
				// Testa se a consulta exige execução mensal
				
				if(qj.getExecutionMode() == null || !qj.getExecutionMode().equals("completa")) {
					// df fills the placeholders with yyyyMMdd bounds, and dfLog labels each run as
					// MM/yyyy.
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
					SimpleDateFormat dfLog = new SimpleDateFormat("MM/yyyy");
					//Inicio da extração exige execução mensal
					Date dStartDate = prepareParamDate(conn,DataInterface.data.schedule.getSQLParameterByName("START_DATE"),DataInterface.data.schedule.getSQLParameterByName("DATE_MASK"));
					//Fim da extração exige execução mensal
					Date dFinalDate = prepareParamDate(conn,DataInterface.data.schedule.getSQLParameterByName("FINAL_DATE"),DataInterface.data.schedule.getSQLParameterByName("DATE_MASK"));
					
					Calendar calmonth = Calendar.getInstance();
					// With START_DATE 15 Jan 2024 and FINAL_DATE 10 Mar 2024, the query runs for
					// 20240101–20240131 (01/2024), 20240201–20240229 (02/2024) and
					// 20240301–20240331 (03/2024); April 1 is after the final date, so the loop
					// stops. The last month is not cut at the final date.
					while(dStartDate.before(dFinalDate) || dStartDate.equals(dFinalDate)) {
						// Obtém primeiro dia do mês
						calmonth.setTime(dStartDate);
						calmonth.set(Calendar.DAY_OF_MONTH, calmonth.getActualMinimum(Calendar.DAY_OF_MONTH));
						Date monthini = calmonth.getTime(); 
						String firstDayOfMonth = df.format(monthini);
						// Obtém último dia do mês 
						calmonth.set(Calendar.DAY_OF_MONTH, calmonth.getActualMaximum(Calendar.DAY_OF_MONTH));
						Date monthfin = calmonth.getTime(); 
						String lastDayOfMonth = df.format(monthfin);
						// Altera período na consulta
						queryChanged = changeQuery(qj.getQuery(), firstDayOfMonth, lastDayOfMonth);
						// Obtém data de referência (mês)
						Date auxMes =  calmonth.getTime();
						String mes = dfLog.format(auxMes);
						// Executa consulta
						executeQuery(stmt,qj, queryChanged, mes);
						// Passa para o primeiro dia do próximo mês
						calmonth.set(Calendar.DAY_OF_MONTH, calmonth.getActualMinimum(Calendar.DAY_OF_MONTH));
						// Moving to the first day before adding a month avoids day overflow;
						// adding one month to 31 January would land on the last day of February
						// instead.
						calmonth.add(Calendar.MONTH, 1);
						dStartDate = calmonth.getTime();
					}
				}
				else {
					// Full-mode queries use the plain placeholder replacement and run once.
					queryChanged = changeQuery(qj.getQuery());
					executeQuery(stmt, qj, queryChanged);
				}
				
			} catch (SQLException sql) {
			
				// An exception in any month stops the remaining months of that query. The failing
				// SQL text is logged only when canDecrypt allows it.
				Logging.writeToLog(2, CNST_MESSAGES.get("RUNQUERIES_ERROR"), sql);
				
				if(qj.getCanDecrypt()){
				
					log.error(SERVER_LOCAL_MARKER, String.format("%s | Erro ao executar a query: %s \n",qj.getName(),queryChanged) + sql.getMessage() + "\n");
				
				}else{ 
					
					log.error(SERVER_LOCAL_MARKER, String.format("%s | Erro ao executar a query: \n",qj.getName()) + sql.getMessage() + "\n");
				}
			
			}catch(Exception e){
				// Other exceptions, such as a null date from prepareParamDate, end up here and are
				// logged with the query name.
				Logging.writeToLog(2, CNST_MESSAGES.get("RUNQUERIES_ERROR"), e);
				log.error(SERVER_LOCAL_MARKER, "Erro de processamento na geração dos csvs temporários "  + e.getMessage() + " " + "Arquivo: " + qj.getName() + "\n");
				
			}finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception sqe) {
						log.error(SERVER_LOCAL_MARKER, "Erro ao fechar resultset" + sqe.getMessage() + "\n");
					}
				}
			}
		}
		
		Logging.writeToLog(5, CNST_MESSAGES.get("RUNQUERIES_OK"));

	}
	
	/**
	 * datasets, jdbcFileDate, jdbcFormatDate and jdbcAlias are all null here, as no setting carries
	 * them, so the date-format branch is skipped and nothing is extracted. The finally block still
	 * closes the connection.
	 */
	public void readQueryProperties(Connection conn) throws SQLException, IOException, ParseException{
	
		Map<String, String> datasets = null;
		int extract = 0;
		String query = null;
		String jdbcFileDate = null;
		String jdbcFormatDate = null; 
		String jdbcAlias = null;
		List<String> dateValues = null;
		String[] splitDate = null;
		boolean formatDate = false;
		// With a format such as TO_DATE(FIELD_DATE) the split gives "TO_DATE(" and ")", used to
		// wrap each listed date field.
		splitDate = jdbcFormatDate != null ? jdbcFormatDate.split("FIELD_DATE") : null; 
				
		if(jdbcFileDate != null && jdbcFormatDate != null ){
			if(jdbcFormatDate.contains("FIELD_DATE")){
				dateValues = FileUtil.readFileList(jdbcFileDate);
				formatDate = true;
			}else{
				log.error(SERVER_LOCAL_MARKER, "Campo gdc.jdbc.format_date precisa do parametro FIELD_DATE \n");
			}
		}
		
		try {
			
			if(datasets != null && !datasets.isEmpty()) {
				 
				log.info(SERVER_LOCAL_MARKER, String.format("Início da geração dos arquivos de dados (Via arquivo properties: %s).\n",
					       FileUtil.getFullName(DataInterface.getPropertiesFilename(), ".properties")));
				log.info(SERVER_LOCAL_MARKER, "Conectado ao banco de dados\n");
			    
				for (Map.Entry<String, String> entry : datasets.entrySet()) {
					
					query = alias(jdbcAlias,entry.getValue(),entry.getKey());
					
					if(formatDate){
						for(String dat: dateValues){
							if (query.contains(dat)){
								// A listed field DT found in the query becomes TO_DATE(DT).
								query = query.replace(dat, splitDate[0] + dat + splitDate[1]);
							}
						}
						// The D_E_L_E_T_ and R_E_C_N_O_ column pair is replaced by two
						// empty-string constants.
						query = query.replace(",D_E_L_E_T_,R_E_C_N_O_", ",'',''");
					}
					writeResultSet(conn);
					extract++;		 
				}
				
				log.info(SERVER_LOCAL_MARKER,"Desconectado do banco de dados\n");

				log.info(SERVER_LOCAL_MARKER, String.format("Fim da geração dos arquivos de dados (Via arquivo properties: %s).\n",
				       FileUtil.getFullName(DataInterface.getPropertiesFilename(), ".properties")));
			}
			
		} finally {
			// The connection is closed here even if the body throws.
			conn.close();
		}

	}
	
	/**
	 * Switches the session's default schema so that unqualified table names resolve to the
	 * configured Oracle schema. Errors are logged and not rethrown.
	 */
	public static void oracleAlterSession(Connection conn){
		
		try (Statement stmt = conn.createStatement()) {
			String alterSession = "ALTER SESSION SET CURRENT_SCHEMA = " + DataInterface.data.database.getOracleSchema();
			stmt.executeQuery(alterSession);
	 
		} catch (SQLException ex) {
			       
			log.error(SERVER_LOCAL_MARKER, String.format("Erro ao tentar alterar a sessão para o parâmetro %s. \n",DataInterface.data.database.getOracleSchema()) + ex.getMessage());
		
		}catch(Exception e) {
			log.error(SERVER_LOCAL_MARKER, e.getMessage() + "\n");
		}
	
	}
	
	private boolean isFilialExecution(Connection conn,String query) throws SQLException{
	 
		boolean filialExecution = false; 
		// After validateQuery, a column missing from I01 has been replaced by '' and its name no
		// longer appears, so checking the text tells whether both branch columns exist.
		if(query.contains("I01_FILANT") && query.contains("I01_FILIAL")){
			
			int qtdFilial = 0;
			try (Statement stmt = conn.createStatement()) {
				// NULL and blank values do not compare greater than a single space, so only rows
				// with a real I01_FILANT are counted; one such row is enough.
				String countQuery = "SELECT COUNT(1) AS QTDFILIAL FROM I01 WHERE I01_FILANT > ' '";
				ResultSet rs = stmt.executeQuery(countQuery);
				while(rs.next()) {
					qtdFilial = rs.getInt(1);
				}
			}
			
			filialExecution = qtdFilial > 0;
			
		}
		
		return filialExecution;
	  
	}
	
	/**
	 * Like readQueryTable, but fact rows with a blank I01_FILIAL and a filled I01_FILANT are
	 * merged per entity.company before being added. Returns the count of direct rows plus merged
	 * keys.
	 */
	protected int executeByFilial(Connection conn,String sql, File tmpdir,boolean showQueriesAllow) throws Exception {

	
		log.info(SERVER_LOCAL_MARKER, "Início da geração dos arquivos de dados (Por Filial). \n");
				
		if(tmpdir == null ) tmpdir = createTempDir();
		
		int extract = 0;
		// The buffer is reset on each call, so facts from an earlier run are not carried over.
		sharedFacts = new HashMap<String, Entity>();
		
		try (Statement stmt = conn.createStatement()) {
			
				log.info(SERVER_LOCAL_MARKER, "Conectado ao banco de dados " + "\n");
				ResultSet rs = stmt.executeQuery(sql);

				while (rs.next()) {
				
					String type    = rs.getString("I01_TYPE").trim();
					String entity  = rs.getString("I01_ENTITY").trim();
					String company = rs.getString("I01_EMPRES").trim();
					String crypt   = rs.getString("I01_CRYPT");
					String filant  = rs.getString("I01_FILANT").trim();
					// I01_QUERY is read through getBlob here for every driver, unlike
					// readQueryTable, which uses getBytes on PostgreSQL.
					Blob blob = rs.getBlob("I01_QUERY");
					String tpextr = "P";
					if(existTpextr){
						tpextr = rs.getString("I01_TPEXTR").trim();
					}
					String query = new String(blob.getBytes(1,(int)blob.length()));
					query = Decrypt.decrypt(query.trim(), crypt);
					
					
					// Fact rows with an empty I01_FILIAL but a non-empty I01_FILANT are collected
					// into sharedFacts and added in flush. All other rows are added to the
					// queries immediately.
					if (type.equals("F")) {
	
						String filial = rs.getString("I01_FILIAL").trim();
	
						if (filial.isEmpty() && !filant.isEmpty()) {
							fillSharedFacts(company, entity, query, tpextr);
						} else {
							addQuery(entity + "." + company, query, "M".equals(tpextr));
							extract++;
						}
	
					} else {
						addQuery(entity + "." + company, query, "M".equals(tpextr));
						extract++;
					}
	
				}
				rs.close();

		} catch (SQLException sqlError){
			log.error(SERVER_LOCAL_MARKER, String.format("Erro ao extrair dados da tabela de processos %s. Tabela não existe ou sem permissão de leitura. Erro: %s ",processTable,sqlError.getMessage() + "\n"));
		}finally{
			// Runs in finally, so facts buffered before an SQL error are still added as queries.
			extract += flush(conn, tmpdir,showQueriesAllow);
			log.info(SERVER_LOCAL_MARKER,"Desconectado do banco de dados" + "\n");
		}	
		
		log.info(SERVER_LOCAL_MARKER, "Fim da geração dos arquivos de dados (Por Filial). \n");

		return extract;
	}
	
	/**
	 * Adds one query per merged key, named entity.company, with its monthly flag taken from the
	 * stored tpextr; HashMap order decides the order of these queries.
	 */
	private int flush(Connection conn, File tmpdir, boolean showQueriesAllow){
		
		int extract = 0;
		Set<String> keys = sharedFacts.keySet();

		for(String key : keys){
			addQuery(key, sharedFacts.get(key).getQuery(), "M".equals(sharedFacts.get(key).getTpextr()));
			extract++;
		}
		
		return extract;
		
	}
	
	/**
	 * Entries are keyed by entity, "." and company, the name of the query's CSV file. A repeated key
	 * merges the query into the existing Entity through makeUnion.
	 */
	private void fillSharedFacts(String company, String entity, String query, String tpextr){
	
		Entity fact = null;
		
		if(sharedFacts.containsKey(entity + "." + company)){
			
			fact = sharedFacts.get(entity + "." + company);
			// Only the query text is passed, so the first row's tpextr stays in effect for the
			// merged entry.
			fact.makeUnion(query);
			sharedFacts.put(entity + "." + company, fact);
			
		} else {
			
			fact = new Entity(company, entity, query,tpextr);
			sharedFacts.put(entity + "." + company, fact);
			
		}
		
	}
	
	/**
	 * Reads each script file whole, keeping line breaks, with ids 0, 1, 2… by list position, and
	 * uses the static hasPrivileges set by the constructor.
	 */
	private static void readScriptFile(ArrayList<String> files) throws IOException {
        
		Integer extract = 0;
		String script = "";
		String line = "";

		log.info(SERVER_LOCAL_MARKER, "Início da execução dos scripts (Via pasta {}) \n", DataInterface.data.schedule.getScriptFolder());
	
	    try{
	    	
	    for (String file : files) {

			Script s = new Script();
			// Numbering restarts at 0 here, while zip scripts use the list size instead.
			s.id = extract;
			s.scheduleId = 0;
			s.name = (new File(file)).getName();
			s.canDecrypt = hasPrivileges;
			script = "";
			BufferedReader reader = new BufferedReader(new FileReader(file)); 
			while ((line = reader.readLine()) != null) {
				script  = script + line + "\n";
			}
			s.script = script;
			reader.close();
			
			DataInterface.data.scripts.add(new ScriptJava(s));
			
			extract++;
			
		}
	    
	    log.info(SERVER_LOCAL_MARKER, "Fim da execução dos scripts (Via pasta {}) \n", DataInterface.data.schedule.getScriptFolder());
	    
	    }catch(Exception e){
	    	
	    	// An exception stops reading the remaining files; scripts already added stay in the
	    	// list.
	    	log.error(SERVER_LOCAL_MARKER, "Erro ao recuperar o(s) script(s): " + e.getMessage() + "\n");
	    	
	    }

    }
	
	/**
	 * Runs every loaded script on one Statement, each in its own try, so a failing script is
	 * logged at level 0 and the next one still runs.
	 */
	private static void executeScript(Connection conn){
		
		Statement stmt = null;
		String script = null;
		long startTime = 0;
		long stopTime = 0;
		
	    try {
	    	
	    	Logging.writeToLog(5, CNST_MESSAGES.get("RUNSCRIPTS"));
			stmt = conn.createStatement();
			for(ScriptJava sj : DataInterface.data.scripts) {
				try {
					startTime = 0;
					stopTime = 0;
					// Placeholders use the plain replacement, so scripts never get monthly date
					// bounds.
					script = changeQuery(sj.getScript());
					if(sj.getCanDecrypt()) {
						Logging.writeToLog(2, String.format(CNST_MESSAGES.get("RUNSCRIPT_DECRYPT"), sj.getName(), script));
					}
					else {
						Logging.writeToLog(2, String.format(CNST_MESSAGES.get("RUNSCRIPT_ENCRYPT"), sj.getName()));
					}
					startTime = System.currentTimeMillis();
					stmt.execute(script);
					stopTime = System.currentTimeMillis();
					Utils.writeScriptTime(startTime, stopTime,
							CNST_MESSAGES.get("RUNSCRIPT_OK"));
				} catch(SQLException e) {
					Logging.writeToLog(0, String.format(CNST_MESSAGES.get("RUNSCRIPT_ERROR"), sj.getName()), e);
				}
			}
			Logging.writeToLog(5, CNST_MESSAGES.get("RUNSCRIPTS_OK"));
	    } catch(Exception e){
			log.error(SERVER_LOCAL_MARKER, "Erro ao fechar statement\n");
			
	    } finally {
			try {
		        // If createStatement failed, stmt is null here; the resulting NullPointerException
		        // is caught by the RuntimeException branch and logged.
		        stmt.close();
			} catch (SQLException sqe) {
				log.error(SERVER_LOCAL_MARKER, "Erro ao fechar statement" + sqe.getMessage() + "\n");
			} catch(RuntimeException re){
				log.error(SERVER_LOCAL_MARKER, "Erro ao fechar statement" + re.getMessage() + "\n");
			}
	    }

	}
	
	/**
	 * Returns whether I01 has an I01_TPEXTR column by probing it with an always-false filter; any
	 * exception means no.
	 */
	public static boolean setExistTpextr(Connection conn) throws SQLException{

		try (Statement stmt = conn.createStatement()) {

			String query = "SELECT I01_TPEXTR FROM I01 WHERE 1=2"; 
			stmt.executeQuery(query);
			
		
		}catch (SQLException sql){
			return false;
		}catch(Exception e){
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * Builds one event for minglePostQuery with the query name and, when given, the month label.
	 */
	private Map<String, String> mingleAddQuery(String queryName, String query, String mes){
		
		Map<String, String> event = new HashMap<String, String>();
		event.put("queryName", queryName);
		// executeQuery passes "0" for full runs and MM/yyyy for monthly ones, so the label is
		// present on both paths.
		if(!mes.equals("")) {
			event.put("mes", mes);
		}
		return event;
		
	}
	
	/**
	 * Sends the collected events as one QUERY event under the execution id.
	 */
	private void minglePostQuery(){
		
		Map<String, String> event = new HashMap<String, String>();
		// The list is sent as its toString text, such as [{queryName=SA1, mes=0}], with key order
		// set by HashMap.
		event.put("queries", mingleQueries.toString());
		
		Mingle mingle = new Mingle();
		mingle.setType("QUERY");
		mingle.setExecId(idExecution);
		mingle.setEvent_params(event);
		mingle.postLogMingle();
		
	}
	
	/**
	 * Sends a RUNNING event summarising the run: mode, file input settings, query source, date
	 * range, ETL parameters and the code location.
	 */
	private static void minglePostRunning(String source) throws UnsupportedEncodingException{
		
		Map<String, String> event = new HashMap<String, String>();
		String startDate = "";
		String finalDate = "";
		String etlParams = "{";
		String jarPath = "";
		
		if(DataInterface.data.schedule.getSQLParameters().length > 0){
			startDate = (DataInterface.data.schedule.getSQLParameterByName("START_DATE") == null ? "" : DataInterface.data.schedule.getSQLParameterByName("START_DATE").value); 
			finalDate = (DataInterface.data.schedule.getSQLParameterByName("FINAL_DATE") == null ? "" : DataInterface.data.schedule.getSQLParameterByName("FINAL_DATE").value);
			// Quotes are stripped so that a value such as '20240101' is reported as 20240101.
			startDate = startDate.replace("'", "");
			finalDate = finalDate.replace("'", "");
		}
		for(ETLParameters entry : DataInterface.data.schedule.getETLParameters()){
			etlParams = etlParams + entry.name + ":" + entry.value + ",";	
		}
		// Parameters a=1 and b=2 give "{a:1,b:2"; the trailing comma is dropped and "}" added,
		// giving "{a:1,b:2}". No parameters gives "{}".
		etlParams = etlParams.endsWith(",") ? etlParams.substring(0, etlParams.lastIndexOf(",")) : etlParams;
		etlParams = etlParams + "}";
		jarPath = JdbcExtractor.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// The code-source path is URL-encoded, so %20 is turned back into a space.
		jarPath = URLDecoder.decode(jarPath, "UTF-8");
		
		// The mode is sent as text, for example "0" for the folder, zip and table routes.
		event.put("useInterface",DataInterface.getMode().toString());
		event.put("fsInputDir", DataInterface.data.schedule.getFileFolder());
		event.put("fsWildcard", DataInterface.data.schedule.getFileFolderWildcard()); 
		event.put("source", source);
		event.put("startDate", startDate);
		event.put("finalDate", finalDate);
		event.put("etlParams", etlParams);
		event.put("jarPath", jarPath);
		
		Mingle mingle = new Mingle();
		mingle.setType("RUNNING");
		mingle.setExecId(idExecution);
		mingle.setEvent_params(event);
		mingle.postLogMingle();
		
	}
}
