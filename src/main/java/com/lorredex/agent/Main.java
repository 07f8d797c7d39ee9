package com.lorredex.agent;

import com.lorredex.agent.api.GdcRESTApiWrapper;
import com.lorredex.agent.api.NamePasswordConfiguration;
import com.lorredex.agent.jdbc.JdbcExtractor;
import com.lorredex.agent.types.ETLParameters;
import com.lorredex.agent.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Agent entry point
 */
public class Main {
	/** Log4J config file */
	public static final String LOG4J_FILENAME = "log4j2.properties";
	

	/** Parameter name for used configuration file */
	private static final String CONFIG_FILE = ".CONFIG.FILE";


	/** Parsed configuration data */
	private Configuration conf;


	/** Logger */
	private static final Logger log = LogManager.getLogger(Main.class);
	/**
	 * The marker name is a fragment of JSON, so lines tagged with it carry the execution id and
	 * server "Local". It is built when the class loads, which means DataInterface.idExecution
	 * must already be set by then.
	 */
	private static final Marker SERVER_LOCAL_MARKER = MarkerManager.getMarker("idExecution\":\"" + DataInterface.idExecution + "\"," + "\"server\":\"Local");
			
			
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("MAIN",                 "Início da extração de dados do agent.");
			put("MAIN_OK",              "Extração de dados concluída com sucesso.");
			put("MAIN_ERROR",           "Falha na extração dos dados.");
			put("AGENT_EXECUTION",      "Tempo de execução da operação: ");
			put("MINGLE_START",         "Inicialização do Mingle.");
			put("MINGLE_START_ERROR",   "Falha na inicialização do Mingle.");
			put("MINGLE_PROJECT",       "Projeto alvo: %s");
			put("MINGLE_POST",          "Enviando evento %s ao servidor do Mingle.");
			put("MINGLE_POST_OK",       "Evento enviado com sucesso.");
			put("MINGLE_POST_ERROR",    "Erro no envio do evento ao Mingle.");
			put("LOCALFILES_ERROR",     "Não foi possível ler o diretório local: %s");
			put("ZIP_ERROR",            "Falha na geração do arquivo compactado.");
			put("UPLOAD_ERROR",         "Falha no envio dos dados para o GoodData.");
			
			put("ERROR_OUT_OF_MEMORY",  "Limite de memória RAM do java excedido. É necessário aumentar o limite através dos parametros -Xms e -Xmx ao iniciar a JVM.");

			put("ETL",                  "Início da execução do ETL do GoodData");
			put("ETL_OK",               "ETL do GoodData executado com sucesso.");
			put("ETL_ERROR",            "Falha na execução do ETL do GoodData.");
			put("ETL_NOT_EXECUTED",     "ETL do GoodData não executado.");

			put("ETL_USER_PWD",         "Adicionando parametro USER_PWD_SECURE_DI à execução do ETL.");
			put("ETL_USER_PWD_OK",      "Parâmetro adicionado com sucesso.");
			put("ETL_USER_PWD_ERROR",   "Falha na inclusão do parâmetro USER_PWD_SECURE_DI.");

			put("ETL_ZIP_FILENAME",     "Adicionando parametro gdc_agent_zip à execução do ETL.");
			put("ETL_ZIP_FILENAME_OK",  "Parâmetro adicionado com sucesso.");
			put("ETL_ZIP_FILENAME_ERROR","Falha na inclusão do parâmetro gdc_agent_zip.");

			put("LOGIN",                "Efetuando login no GoodData...");
			put("LOGIN_OK",             "Login no GoodData efetuado com sucesso.");
			put("LOGIN_ERROR",          "Falha no login do GoodData.");

			put("GRAPH",                "Executando graph: %s");
			put("GRAPH_OK",             "Graph executado com sucesso.");
			put("GRAPH_URL",            "URL: %s");
			put("GRAPH_STATUS",         "Status: %s");
		}
	};
        
        
	/**
	 * Entry point
	 * @param args command line arguments
	 * @throws ParseException failed to parse parameters
	 */
	public static void main(String[] args) throws ParseException {
		long startTime             = 0;
		long stopTime              = 0;
		try {
			// Inicialização do log
                    if (args.length == 1)
                        Logging.init(1);
                    else
                        Logging.init(0);	

			Logging.writeToLog(2,         CNST_MESSAGES.get("MAIN"));

			Utils.writeAgentVersion();

			Utils.writeStartTime();

			startTime = System.currentTimeMillis();

			// A single argument is read as a configuration buffer. Any other count goes through
			// command-line options plus a properties file. Logging.init above picks its mode using
			// the same argument count.
			if(args.length == 1)
				DataInterface.parseBuffer(args[0]);
			else
				DataInterface.parseConfiguration(loadProperties(args));
			
			Main.run(args);
            
			stopTime = System.currentTimeMillis();

					Utils.writeEndTime();

			Utils.writeExecutionTime(startTime, stopTime);

			Logging.writeToLog(2,         CNST_MESSAGES.get("MAIN_OK"));
			
			// Waits one second before returning, which gives the log output time to be written
			// out.
			Thread.sleep(1000);
		} catch (Exception e) {
			Logging.writeToLog(0,    CNST_MESSAGES.get("MAIN_ERROR"),e);

			System.exit(1);
		}
	}

	/**
	 * Load whole configuration from file and command line
	 * @param args command line arguments
	 * @return configuration
	 */
	public static Configuration loadProperties(String[] args) {
		return loadProperties(CONFIG_FILE, args);
	}

	/**
	 *
	 * @param configFile nome da propriedade que contém o arquivo de configuração
	 * @param args command line arguments
	 *
	 * @return configuration
	 */
	public static Configuration loadProperties(String configFile, String[] args) {
		OptionParser parser       = new OptionParser();

		String[] paramNames = new String[] {
				"jdbc.driver",
				"jdbc.driver_path",
				"jdbc.password",
				"jdbc.url",
				"jdbc.username",
				"gdc.password",
				"gdc.username"
		};
		Properties props          = loadCommandLineParameters(parser, paramNames, args);
		String propsFile          = props.getProperty(configFile);
		String fileName 		= propsFile == null ? null : FileUtil.getFullName(propsFile, ".properties");
		Configuration config = null;
		
                // A missing config file name is only logged here. The null is then passed on to
                // loadConfigurationFile.
                if (propsFile == null) {
                	log.error(SERVER_LOCAL_MARKER, String.format("Uso: java  %s [options] file.properties\n", Main.class.getName()));
		}

		// A missing or unreadable file ends the process with status 1 inside this call, so it
		// never comes back with a partial result.
		final Properties defaults = loadConfigurationFile(propsFile);

		try {
                        config = Configuration.fromProperties(props, defaults, Boolean.FALSE, null, null);
                        config.setPropertiesFileName(propsFile);
		} catch (InvalidConfigurationException e) {
			// If validation fails, every error is logged and null is returned. Callers must be
			// ready for a null configuration.
			Collection<Exception> error = e.getErrors().values();
                        log.error(SERVER_LOCAL_MARKER, "Falha na leitura dos parâmetros do arquivo " + fileName + "\n" );
			for(Exception ex:error){
                        	log.error(SERVER_LOCAL_MARKER, ex.getMessage() + "\n" );
			}
                }

		return config;
	}

	/**
	 * Load configuration file
	 * @param propsFile name of the file
	 * @return loaded configuration
	 */
	private static Properties loadConfigurationFile(String propsFile) {
		Properties props = new Properties();
	
		try (FileInputStream in = new FileInputStream(propsFile)) {
			props.load(in);
		} catch (FileNotFoundException e) {
			log.error(SERVER_LOCAL_MARKER, String.format("Arquivo \'%s\' não encontrado\n", propsFile));
	                log.error(SERVER_LOCAL_MARKER, String.format("Status de execução: %s \n", "ERROR"));
			System.exit(1);
		} catch (IOException e) {
			log.error(SERVER_LOCAL_MARKER, String.format("Erro ao tentar ler o arquivo \'%s\'\n", propsFile));
	                log.error(SERVER_LOCAL_MARKER, String.format("Status de execução: %s \n", "ERROR"));
			System.exit(1);
		}

		return props;
	}

	/**
	 * Parses command line parameters.
	 *
	 * Parsed parameters are returned as Properties object before they are written to configuration.
	 * Each parameter takes a required value. The first non-option argument on the command line
	 * is handled as configuration file.
	 *
	 * @param paramNames the names of the exptected parameters (dots and underscores are converted to dashes in command line)
	 * @return properties read from command line
	 */
	private static Properties loadCommandLineParameters(OptionParser parser, String[] paramNames, String[] args) {
		for (String p : paramNames) {
                    // Dots and underscores both turn into dashes. For example, "jdbc.driver_path"
                    // is accepted as --jdbc-driver-path. The lookup below has to build the same
                    // dashed name.
                    p = p.replaceAll("_", "-");
                    parser.accepts(p.replaceAll("\\.", "-")).withRequiredArg();
		}

		OptionSet options    = parser.parse(args);
		Properties props     = new Properties();

		for (String p : paramNames) {
		    String dashedParam = p.replaceAll("\\.", "-");
                    dashedParam = dashedParam.replaceAll("_", "-");
			String value = (String) options.valueOf(dashedParam);

		    if (value != null) {
				// Properties are stored under the original dotted name, not the dashed option
				// name. Options that are absent are left out, so the file's defaults apply for
				// them.
				props.setProperty(p, value);
			}
		}

		if (!options.nonOptionArguments().isEmpty()) {
			// Only the first non-option argument counts as the config file. Any further ones are
			// ignored.
			props.setProperty(CONFIG_FILE, (String) options.nonOptionArguments().get(0));
		}

		return props;
	}

	/**
	 * Start agent
	 * @throws Exception any exception (logged at higher levels)
	 */
	private static void run(String[] args) throws Exception {
		GdcRESTApiWrapper client = null;
		Collector collector      = null;
		
		
		Map<File, String> toUpload = null;
		Boolean hasQueryFiles    = false;
		Boolean hasDirFiles      = false;

		minglePostStart();

		// remove da pasta temporária os arquivos "gdca" antigos
		FileUtil.deleteFilesOlderThanNdays(0, System.getProperty("java.io.tmpdir"), "gdca", toUpload);

		// Upload será feito se solicitado
		if(DataInterface.toUpload){

			// Criação do Collector conforme o tipo de descompactação
			if(DataInterface.data.schedule.getGDZipFilename() != null){
				collector = new ArchiveCollector(DataInterface.data.schedule.getGDZipFilename() + DataInterface.data.schedule.getGDZipExtension());
			}else{
				collector = new ManifestCollector(null);
			}


			// Extração dos Jdbc
			hasQueryFiles = jdbcExtract(collector);

			// Extração dos FS
			hasDirFiles   = fsExtract(collector);

			// Upload happens only when at least one source gave files. jdbcExtract also returns
			// true when there was nothing to query.
			if(hasQueryFiles || hasDirFiles){

				// Coleta os arquivos
				toUpload = collector.collect();

				// Upload no GoodData
				try {
					Uploader.prepare(DataInterface.data.workspace.getGDUploadURL(),
							DataInterface.data.workspace.getUsername(), DataInterface.data.workspace.getPassword());
					Uploader.upload(toUpload);
				} catch (IOException e) {
					Logging.writeToLog(2, CNST_MESSAGES.get("UPLOAD_ERROR"));

					System.exit(1);
				} catch (RuntimeException ex) {
					Logging.writeToLog(2, CNST_MESSAGES.get("UPLOAD_ERROR"));

					System.exit(1);
				} catch (OutOfMemoryError om) {
					Logging.writeToLog(2, CNST_MESSAGES.get("ERROR_OUT_OF_MEMORY"));

					System.exit(1);
				}
			}
		}

		// Execução do graph do ETL
		if (DataInterface.executeETL) {
			Logging.writeToLog(2, CNST_MESSAGES.get("ETL"));

			// Parametros informados na tabela scheduler para envio ao ETL
			Map<String, String> params = new HashMap<String, String>();

			// Essa e a senha padrao do usuario para comunicacao com o GD
			Map<String, String> hiddenParams = new HashMap<String, String>();
			for (ETLParameters etlparam : DataInterface.data.schedule.getETLParameters())
			{
				params.put(etlparam.name,etlparam.value);
			}

			// É informado o nome do arquivo ZIP do ETL que o Agent da Partner Console processou na execução
			if(DataInterface.data.schedule.getGDZipFilename() != null){
				Logging.writeToLog(5, CNST_MESSAGES.get("ETL_ZIP_FILENAME"));

				// collector is set only when toUpload was true; without upload the name comes from
				// a collector built for it here.
				if (collector == null) {
					collector = new ArchiveCollector(DataInterface.data.schedule.getGDZipFilename() + DataInterface.data.schedule.getGDZipExtension());
				}
				params.put("gdc_agent_zip",collector.getMainFile());

				Logging.writeToLog(5, CNST_MESSAGES.get("ETL_ZIP_FILENAME_OK"));
			}else{
				// Running ETL without a zip filename counts as a fatal error, and the process ends
				// with status 1.
				Logging.writeToLog(0, CNST_MESSAGES.get("ETL_ZIP_FILENAME_ERROR"));

				System.exit(1);
			}

			// É preciso informar a senha do usuário para comunicação com o GoodData através do ETL.
			// Usuário e senha são codificados em hexadecimal e depois em percent-encoding
			try{
				Logging.writeToLog(5, CNST_MESSAGES.get("ETL_USER_PWD"));

				// Username and password are turned into their CP860 bytes, then into lowercase hex
				// digits, and the hex text is then percent-encoded. A non-ASCII character
				// therefore depends on the CP860 table. If either getter returns null, the
				// NullPointerException is caught below and the process exits.
				String usernameString = String.valueOf(Hex.encodeHex(DataInterface.data.workspace.getUsername().getBytes("CP860")));
				String passwordString = String.valueOf(Hex.encodeHex(DataInterface.data.workspace.getPassword().getBytes("CP860")));

				// The value is "user:password", with each side hex-encoded first, so a ':' inside
				// the password can't be mistaken for the separator. It goes into hiddenParams, not
				// params, so it never shows in the log of scheduler parameters.
				hiddenParams.put("USER_PWD_SECURE_DI",Utils.percentEncode(usernameString) + ":" + Utils.percentEncode(passwordString));

				Logging.writeToLog(5, CNST_MESSAGES.get("ETL_USER_PWD_OK"));
			}catch (Exception ex) {
				Logging.writeToLog(0, CNST_MESSAGES.get("ETL_USER_PWD_ERROR"));

				System.exit(1);
			}

			client = new GdcRESTApiWrapper(
				new NamePasswordConfiguration(
						DataInterface.data.workspace.getGDUploadProtocol(),
						DataInterface.data.workspace.getGDEnvironment(),
						DataInterface.data.workspace.getUsername(),
						DataInterface.data.workspace.getPassword())
			);

			try {
				Logging.writeToLog(5, CNST_MESSAGES.get("LOGIN"));

				client.login();

				Logging.writeToLog(5, CNST_MESSAGES.get("LOGIN_OK"));

				Logging.writeToLog(2, String.format(CNST_MESSAGES.get("GRAPH"),DataInterface.data.workspace.getGDProcessGraph()));

				GdcRESTApiWrapper.GraphExecutionResult graphExecution = client.executeGraph(
						DataInterface.data.workspace.getGDProcessURI(),
						DataInterface.data.workspace.getGDProcessGraph(),
						params,hiddenParams);

				Logging.writeToLog(2, CNST_MESSAGES.get("GRAPH_OK"));
				Logging.writeToLog(2, String.format(CNST_MESSAGES.get("GRAPH_URL"),
						DataInterface.data.workspace.getGDUploadProtocol() + "://" + DataInterface.data.workspace.getGDEnvironment() +
						graphExecution.getLogUrl().replace("secure.lorredex.com", DataInterface.data.workspace.getGDEnvironment()).replace("na1-di.lorredex.com",DataInterface.data.workspace.getGDEnvironment())));

				Logging.writeToLog(5, String.format(CNST_MESSAGES.get("GRAPH_STATUS"), graphExecution.getStatus()));

				// This rebuilds the same URL as the log line above. If the rewriting rule changes,
				// change both places together.
				minglePostFinish(DataInterface.data.workspace.getGDUploadProtocol() + "://" + DataInterface.data.workspace.getGDEnvironment() +
						graphExecution.getLogUrl().replace("secure.lorredex.com", DataInterface.data.workspace.getGDEnvironment()).replace("na1-di.lorredex.com",DataInterface.data.workspace.getGDEnvironment()));

				Logging.writeToLog(2, CNST_MESSAGES.get("ETL_OK"));
			} catch (Exception e) {
				Logging.writeToLog(0, CNST_MESSAGES.get("ETL_ERROR"), e);

				System.exit(1);
			}
		}else{
			Logging.writeToLog(2, CNST_MESSAGES.get("ETL_NOT_EXECUTED"));
		}

	}

	/**
	 * Executes Jdbc data extraction and adds obtained files to the collector.
	 *
	 * @throws ParseException failed to parse parameters
	 * @throws Exception
	 */
	private static boolean jdbcExtract(Collector collector) throws ParseException, Exception {
		GdcRESTApiWrapper client = null;

		// Extração apenas se tem query para executar
		if(DataInterface.hasQueries || DataInterface.hasScripts) {
			JdbcExtractor extractor = new JdbcExtractor();

			if(DataInterface.toUpload) {
				client = new GdcRESTApiWrapper(
	        		new NamePasswordConfiguration(
	        			DataInterface.data.workspace.getGDUploadProtocol(),
						DataInterface.data.workspace.getGDEnvironment(),
						DataInterface.data.workspace.getUsername(),
						DataInterface.data.workspace.getPassword())
	        	);

				Logging.writeToLog(5, CNST_MESSAGES.get("LOGIN"));

				client.login();

				Logging.writeToLog(5, CNST_MESSAGES.get("LOGIN_OK"));
			}
			try {
				// Executar as extrações Jdbc
				final File jdbcExtractsDir = extractor.extract();

				if(jdbcExtractsDir != null){
					try {
						collector.add(jdbcExtractsDir,"*");
					} catch (IOException e) {
		                log.error(SERVER_LOCAL_MARKER, String.format("Não é possível ler os arquivos de dados do diretório temporário %s\n", jdbcExtractsDir.getAbsolutePath()));
		                log.error(SERVER_LOCAL_MARKER, String.format("Status de execução: %s \n", "ERROR"));
						System.exit(1);
					}

					return true;
				}

				return false;
			} catch (IOException e) {
                log.error(SERVER_LOCAL_MARKER, "Erro ao extrair os dados do banco de dados\n");
                log.debug(e.getMessage());
		                log.error(SERVER_LOCAL_MARKER, String.format("Status de execução: %s \n", "ERROR"));
				System.exit(1);
			} catch (SQLException e) {
                log.error(SERVER_LOCAL_MARKER, "Erro ao conectar no banco de dados\n");
                log.debug(e.getMessage());
		                log.error(SERVER_LOCAL_MARKER, String.format("Status de execução: %s \n", "ERROR"));
				System.exit(1);
			}
		}

		// Returns true when no queries or scripts are configured.
		return true;
	}

	/**
	 * Executes FS Data Extraction
	 */
	public static boolean fsExtract(Collector collector) {
		if(DataInterface.hasLocalFiles){

			try {
				collector.add(DataInterface.data.schedule.getFileFolder(),DataInterface.data.schedule.getFileFolderWildcard());

				return true;
			} catch (IOException e) {
				Logging.writeToLog(0, String.format(CNST_MESSAGES.get("LOCALFILES_ERROR"), DataInterface.data.schedule.getFileFolder()));

				// A folder that can't be read is logged and treated as having no files. It does
				// not stop the run.
				return false;
			}
		}

		return false;
	}

	/**
	 * Envia ao Mingle o evento de Inicio de extrcao
	 */
	private static void minglePostStart() {

		Logging.writeToLog(5, CNST_MESSAGES.get("MINGLE_START"));

		Map<String, String> event = new HashMap<String, String>();

        String projectName = DataInterface.data.workspace.getName();
        String projectId   = DataInterface.data.workspace.getGDWorkspaceId();
        String processId   = DataInterface.data.workspace.getGDProcessId();
        String productType = DataInterface.data.workspace.getProductType();
        String contractType = DataInterface.data.workspace.getContractType();

        if(projectName != null)
        	Logging.writeToLog(5, String.format(CNST_MESSAGES.get("MINGLE_PROJECT"), projectName));

        // Failure of the start event is logged and ignored, so extraction goes on without it.
        try{
			event.put("product", contractType);
	        event.put("typeProduct", productType);
            event.put("projectName", projectName);
            event.put("projectId", projectId);
            event.put("processId", processId);

            minglePost("START_EXTRACTION", event);
        }catch(Exception e){
        	Logging.writeToLog(0, CNST_MESSAGES.get("MINGLE_START_ERROR"), e);
        }

	}

	/**
	 * Envia ao Mingle o evento de Fim de extrcao
	 * @param urlLog URL com o final do log no ambiente do GoodData
	 */
	private static void minglePostFinish(String urlLog) {

		Map<String, String> event = new HashMap<String, String>();

        event.put("urlFinalLog", urlLog);

        // No try block here, but minglePost already catches its own exceptions.
        minglePost("FINISH_EXTRACTION", event);
	}

	/**
	 * Envia eventos ao Mingle. Quando algo acontece em algum ponto do Agent é enviado um MAP com parametros ao Mingle
	 * @param type    Evento descritivo
	 * @param event	  Map de informacoes para envio ao Mingle
	 */
	private static void minglePost(String type,Map<String,String> event){
		Mingle mingle = new Mingle();

		mingle.setType(type);
		mingle.setExecId(DataInterface.idExecution);
		mingle.setEvent_params(event);

		try {
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("MINGLE_POST"),type));

			mingle.postLogMingle();

			Logging.writeToLog(5, CNST_MESSAGES.get("MINGLE_POST_OK"));
		} catch (Exception e) {
        	// Posting failures are only logged, so reporting to Mingle never stops the agent.
        	Logging.writeToLog(0, CNST_MESSAGES.get("MINGLE_POST_ERROR"), e);
		}

	}
}
