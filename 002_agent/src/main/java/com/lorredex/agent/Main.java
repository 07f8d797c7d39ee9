/*
 * Runs one agent execution. Configuration is loaded through JsonProjectApi or from command-line
 * options over a properties file, depending on the first argument. After an optional version
 * check, JDBC extracts and input-directory files go into a collector, whose files are then renamed
 * locally or uploaded. A remote ETL graph is then started with parameters pointing at the main
 * collected file. main must build the instance before run, because run and the start event read
 * the loaded configuration. Every log line carries one of two markers that embed an execution id
 * taken from the clock at class load. Most failures log and end the process with status 1.
 */
package com.lorredex.agent;

import com.lorredex.agent.api.GdcRESTApiWrapper;
import com.lorredex.agent.api.NamePasswordConfiguration;
import com.lorredex.agent.jdbc.JdbcConnector;
import com.lorredex.agent.jdbc.JdbcExtractor;
import com.lorredex.agent.util.Decrypt;
import com.lorredex.agent.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Main class with static entry method.
 */
public class Main {
	//Constante do arquivo de log configurado
	public static final String LOG4J_FILENAME = "log4j2.properties";
	/**
	 * Property key under which the positional properties-file path is stored; it cannot clash with
	 * the dotted option names such as jdbc.url.
	 */
	private static final String CONFIG_FILE =".CONFIG.FILE";
	private Configuration conf;
	private static final Logger log = LogManager.getLogger(Main.class);
	/**
	 * Set by the constructor before loadProperties runs, and passed on to
	 * Configuration.fromProperties.
	 */
	private static Boolean useInterface;//false= arquivo de propriedades, True=JSON
	/**
	 * Computed once at class initialization; it must stay above the two markers, because static
	 * fields initialize in textual order and the markers would otherwise embed null.
	 */
	private static final String idExecution = getIdExecution();
	/**
	 * The marker name is a quoted key/value fragment; with id 1700000000000 it starts
	 * idExecution":"1700000000000","server":" and then the server label. This one tags messages
	 * about the remote service.
	 */
	private static final Marker SERVER_GOODDATA_MARKER = MarkerManager.getMarker("idExecution"
       	 	 																+"\":\""+idExecution+"\","
       	 	 																+"\"server"
       	 	 																+"\":\"GoodData");
	/**
	 * Same layout as the marker above, with the local label, for steps that happen on this
	 * machine.
	 */
	private static final Marker SERVER_LOCAL_MARKER = MarkerManager.getMarker("idExecution"
   	 	 																+"\":\""+idExecution+"\","
   	 	 																+"\"server"
   	 	 																+"\":\"Local");

	
	/**
	 * args[0] must exist; with no arguments the resulting exception reaches the catch in main and
	 * is only logged.
	 */
	private Main(final String[] args) {
		useInterface=Utils.projectJson(args[0]);   
		if(useInterface){
			conf =  JsonProjectApi.loadRunningConfiguration(args); 
		}else{
			this.conf = loadProperties(CONFIG_FILE,args);
		}

	}
	/**
	 * Ler as informações de configuração do agent
	 * @param setting
	 * @param args
	 * @return configuração
	 */
	public static Configuration loadProperties(String setting,String[] args) {
		OptionParser parser = new OptionParser();
		// Each name is exposed as an option whose dots and underscores become dashes, so
		// jdbc.driverPath is given as --jdbc-driverPath.
		final String[] paramNames = {
				"jdbc.driver", 
				"jdbc.driverPath",
				"jdbc.password",
				"jdbc.url",
				"jdbc.username",
				"gdc.password",
				"gdc.username"};
		// The parsed option values go in as the first argument of fromProperties, with the file's
		// values passed as defaults.
		final Properties props = loadCommandLineParameters(parser, paramNames, args);
		final String propsFile = props.getProperty(CONFIG_FILE);
		
		Configuration config=null;

		if (propsFile == null) {
			log.error(SERVER_LOCAL_MARKER,String.format("Uso: java  %s [options] file.properties \n", Main.class.getName()));
		}

		final Properties defaults = loadConfigurationFile(propsFile);
		try {

			config = Configuration.fromProperties(props, defaults,useInterface,null,null);
			return config;
		} catch (InvalidConfigurationException ice) {
			// Every collected validation error is logged on its own line before the process exits
			// with status 1.
			Collection<Exception> error=ice.getErrors().values();
			log.error(SERVER_LOCAL_MARKER,"Falha na leitura dos parâmetros do arquivo my.properties \n");
			for(Exception ex:error){
				log.error(SERVER_LOCAL_MARKER,ex.getMessage()+'\n');
			}
			System.exit(1);
		}
		return config;
	}
	
	
	
	/**
	 * A missing or unreadable file exits with status 1, so a caller never receives partly loaded
	 * properties.
	 */
	private static Properties loadConfigurationFile(String propsFile) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propsFile)) {
			props.load(in);
		} catch (FileNotFoundException fne) {
			log.error(SERVER_LOCAL_MARKER,String.format("Arquivo '%s' não encontrado \n", propsFile));
			System.exit(1);
		} catch (IOException e) {
			log.error(SERVER_LOCAL_MARKER,String.format("Erro ao tentar ler o arquivo '%s' \n", propsFile));
			System.exit(1);
		}
		return props;
	}

	/**
	 * Registers every name as a required-argument option, parses args and copies each value that
	 * was given back under its original dotted name.
	 */
	private static Properties loadCommandLineParameters(OptionParser parser, String[] paramNames, String[] args) {
		for (String p : paramNames) {
			p = p.replaceAll("_", "-");
			String dashedParam = p.replaceAll("\\.", "-");
			parser.accepts(dashedParam).withRequiredArg();
		}
		OptionSet options = parser.parse(args);       
		Properties props = new Properties();
		for (String p : paramNames) {
			// The replacements run in the reverse order of the loop above, but the result is the
			// same because neither replacement yields the other's character; both loops must
			// derive the same dashed name, or valueOf would look up an option that was never
			// registered.
			String dashedParam = p.replaceAll("\\.", "-");
			dashedParam = dashedParam.replaceAll("_", "-");
			String value = (String)options.valueOf(dashedParam);
			if (value != null) {
				props.setProperty(p, value);
			}
		}
		// Only the first positional argument is taken as the properties-file path; any further
		// ones are ignored.
		if (!options.nonOptionArguments().isEmpty()) {
			props.setProperty(CONFIG_FILE, (String)options.nonOptionArguments().get(0));
		}
		return props;
	}

	private void run(String[] args) throws ParseException {
				
		final GdcRESTApiWrapper client= new GdcRESTApiWrapper(buildNamePasswordConfiguration(conf),idExecution);
		final Date now = new Date();
		Collector collector=null;
		Map<File, String> toUpload = null;
		// Turned false only when JDBC extraction is configured but produces no directory; that
		// blocks both the upload step and the ETL start.
		Boolean statusFile=true;
		Uploader uploader;
		boolean execute = true;
		
		/*	Identificar a versão do modelo e etl */
		if (Boolean.valueOf(conf.getGdcTSA())){
			// Boolean.valueOf is true only for "true" in any letter case, so a missing value
			// leaves the check enabled; a failed check sets execute false and skips the rest of
			// run.
			if (!Boolean.valueOf(conf.getGdcUnlock())){
				execute = checkVersion(client, conf);
			}else{
				log.info(SERVER_LOCAL_MARKER,"A verificação de versão está desabilitada! \n");				
			}
		}
		/* Fim verificação de versão */
		if (execute){
			/* Identificar os arquivos de carga ETL */			
			/* Upload file */
			if (conf.getGdcUploadUrl() == null) {
				log.warn(SERVER_LOCAL_MARKER,"Parâmetro gdc.upload_url não configurado no arquivo my.properties \n");
			} else {
				uploader = new Uploader(conf.getGdcUploadUrl(), conf.getGdcBackup(), conf.getGdcUsername(), conf.getGdcPassword());
				// An archive setting takes precedence over a manifest; both collectors receive the
				// same timestamp.
				collector = (conf.getGdcUploadArchive() != null) ? new ArchiveCollector(conf.getGdcUploadArchive(), now):new ManifestCollector(conf.getGdcUploadManifest(), now);
				statusFile=jdbcExtract(collector);
				// Runs even when the JDBC step reported no files, adding the input directory to
				// the same collector.
				fsExtract(collector);
				if (statusFile){
					try {
						// The returned map pairs each temporary file with the name it should
						// finally have; the rename loop below relies on that key/value order.
						toUpload = collector.collect();				
					} catch (IOException e) {
						log.error(SERVER_LOCAL_MARKER,"Erro ao compactar os arquivos de dados \n");
						log.debug(SERVER_LOCAL_MARKER,e.getMessage()+'\n');
						System.exit(1);
					} catch (RuntimeException re) {
						log.fatal(SERVER_LOCAL_MARKER,String.format("Erro fatal: '%s \n'", re.getMessage()));
						System.exit(1);
				    }
			
					
					// Without the upload flag, each temporary file is renamed in its own directory
					// to its target name, deleting an existing target first; a failed delete or
					// rename is logged and the loop moves on.
					if (!Boolean.valueOf(conf.getGdcUpload())){//não vai fazer o upload para GD
						File newFile;
						File toRename;
					    for (Entry<File, String> e : toUpload.entrySet()) {
					    	newFile = new File(e.getKey().getParent(), e.getValue());
					    	boolean fileCanRename = true;
					    	if (newFile.exists()) {
					    	    fileCanRename = newFile.delete();
					    	}
					    	if (fileCanRename) {
					    	    toRename = e.getKey();
					    	    if (toRename.renameTo(newFile)) {
									log.debug(SERVER_LOCAL_MARKER,"Arquivo temporário renomeado para: "+e.getKey().getParent()+"\\"+e.getValue()+'\n');
					    	    } else {
					    	        //rename failed
						    		log.error(SERVER_LOCAL_MARKER,"Não foi possível renomear o arquivo de dados temporário.\n");
					    	    }
					    	}else{
					    		log.error(SERVER_LOCAL_MARKER,"Não foi possível renomear o arquivo de dados temporário.\n");
					    	}
					    }
					}else{//vai fazer upload
						try {
							// The retry settings go through Integer.parseInt, so a non-numeric
							// value throws NumberFormatException, which the RuntimeException
							// branch turns into exit status 1.
							uploader.upload(toUpload, conf.getGdcUploadPath(),Integer.parseInt(conf.getUploadSecond()),Integer.parseInt(conf.getUploadTrying()));
							log.info(SERVER_LOCAL_MARKER,"Arquivos de dados enviados para o GoodData: \n");
							log.info(SERVER_LOCAL_MARKER,String.format("Para: %s \n", conf.getGdcUploadUrl()));
						} catch (IOException e) {
							log.error(SERVER_LOCAL_MARKER,"Não foi possível enviar os arquivos de dados para o GoodData \n");
							log.debug(SERVER_LOCAL_MARKER,e.getMessage()+'\n');
							System.exit(1);
						} catch (RuntimeException re) {
							log.fatal(SERVER_LOCAL_MARKER,String.format("Erro fatal '%s' \n", re.getMessage()));
							System.exit(1);
						}  
						catch (OutOfMemoryError e) {
                            final StackTraceElement[] stack =e.getStackTrace();
                            String exception="";
                            for (final StackTraceElement line : stack) {
                                exception= exception+line.toString()+"\n";
                            }
							log.error(SERVER_LOCAL_MARKER,"Limite de memória do Java excedido, é necessário aumentar o limite de memória da JVM \n");
							log.debug(SERVER_LOCAL_MARKER,e.getMessage()+'\n');
							System.exit(1);
						}
					}
					//removendo arquivos temporários
					FileUtil.deleteFilesOlderThanNdays(0, System.getProperty("java.io.tmpdir"), "gdca", toUpload);
				}else{
					log.info(SERVER_LOCAL_MARKER,"Arquivo não disponivel para upload do GoodData \n");	
				}
			}
			/* Final do upload file */
			
			/* Process file */
			if (conf.getGdcEtlProcessUrl() != null && statusFile) {
				Map<String, String> params = conf.getGdcEtlParams();

				if (conf.getGdcUploadUrl() != null) {
					// collector is non-null here because an upload URL always causes it to be
					// assigned above. If both archive and manifest are configured, both parameter
					// names receive the same main file.
					if (conf.getGdcUploadArchive() != null) {
						params.put(conf.getGdcEtlParamNameZip(), collector.getMainFile());
					}else{
						log.error(SERVER_GOODDATA_MARKER,"Não foi possível obter o arquivo do upload.\n");
					}
					if (conf.getGdcUploadManifest() != null){
						params.put(conf.getGdcEtlParamNameManifest(), collector.getMainFile());
						}					
				} else {
					log.error(SERVER_GOODDATA_MARKER,"Não foi possível obter o caminho do upload.\n");
				}
				
				if (Boolean.valueOf(conf.getGdcTSA())){
					boolean password=false;
					//verfica se o usuario e senha TIVA foi fornecido.
					for (Entry<String, String> entry : params.entrySet()) {
						// The key is matched exactly; when the crypto flag is "true", the supplied
						// value is replaced by its decrypted form.
						if(entry.getKey().equals("USER_PWD_SECURE_DI")){
							password=true;
			                if(Boolean.valueOf(conf.getCrypto())){
			            	   Decrypt decrypter = new Decrypt();
			            	   params.put(entry.getKey(),decrypter.decrypt(entry.getValue()));
			               }
			            }
					}				
					
					//Se não foi não foi fornecido monta a senha
					if(!password){
						// Both parts are URL-encoded as UTF-8 so a colon inside them cannot be
						// read as the separator; a user a:b becomes a%3Ab. A failure such as a
						// null username is only debug-logged and leaves the parameter unset.
						try{
							 //O usuário e senha para execução de grafo na TIVA deve ser no formato “User:Senha”.
							 params.put("USER_PWD_SECURE_DI",URLEncoder.encode(conf.getGdcUsername(),"UTF-8")+":"+URLEncoder.encode(conf.getGdcPassword(),"UTF-8"));
						}catch(Exception ex){
							log.debug(ex);
						}
					}
				}
				/* Fim verificação do usuário e senha */
				client.login();					
				final GdcRESTApiWrapper.GraphExecutionResult r = client.executeGraph(conf.getGdcEtlProcessUrl(), conf.getGdcEtlGraph(), params);
				// The two listed host names in the returned log path are replaced and a fixed base
				// is prefixed; the same string is posted in the finish event, while the error log
				// below is fetched with the raw log path.
				log.info(SERVER_GOODDATA_MARKER,String.format("Log de execução: \n URL: %s \n","https://analytics.example"+r.getLogUrl().replace("secure.lorredex.com", "analytics.example").replace("na1-di.lorredex.com", "analytics.example")));
				log.info(SERVER_GOODDATA_MARKER,String.format("Status de execução: %s \n",r.getStatus()));
				minglePostFinish("https://analytics.example"+r.getLogUrl().replace("secure.lorredex.com", "analytics.example").replace("na1-di.lorredex.com", "analytics.example"));
				client.getErrorLog(r.getLogUrl());
			} else {
				log.warn(SERVER_GOODDATA_MARKER,"Parâmetro gdc.etl.process_url não configurado no arquivo my.properties. \n");
			}
		}
	}
	/**
	 * Faz a verificação de compatibilidade entre a versão do modelo e etl 
	 * @param client
	 * @param conf
	 */
	private boolean checkVersion(GdcRESTApiWrapper client, Configuration conf){
		// The three listing calls and verify all run inside one login session, which is closed
		// before the result is returned.
		VersionManager version=new VersionManager(client, conf);
		boolean verified=true;
		client.login();
		version.listApp();
		log.debug(SERVER_LOCAL_MARKER,"Identificando versão do ETL \n");
		version.listGraphVersion();
		log.debug(SERVER_LOCAL_MARKER,"Identificando versão do modelo \n");
    	version.listModelVersion();
    	verified=version.verify();
    	if (verified){
    		log.info(SERVER_LOCAL_MARKER,"A verificação de compatibilidade foi concluída com sucesso. Continuando execução do Agent... \n");
    	}else{
    		log.info(SERVER_LOCAL_MARKER,"A execução do Agent será interrompida... \n");    		
    	}
		client.logout();
		return verified;
	}
	
	/**
	 * Returns true when JDBC is not fully configured, so a file-system-only setup still uploads.
	 * An IOException while adding the directory is logged and ends the process with status 1.
	 */
	private boolean jdbcExtract(final Collector collector) throws ParseException {
		// URL, driver and driver path must all be set; username and password are passed through
		// even when null. The extractor gets its own API client built from the same credentials.
		if (conf.getJdbcUrl() != null && conf.getJdbcDriver() != null && conf.getJdbcDriverPath() != null) {
			final JdbcConnector connector = new JdbcConnector();
			connector.setDriver(conf.getJdbcDriver());
			connector.setDriverPath(conf.getJdbcDriverPath());
			connector.setJdbcUrl(conf.getJdbcUrl());
			connector.setUsername(conf.getJdbcUsername());
			connector.setPassword(conf.getJdbcPassword());

			final JdbcExtractor extractor = new JdbcExtractor(connector,idExecution);
			GdcRESTApiWrapper client= new GdcRESTApiWrapper(buildNamePasswordConfiguration(conf),idExecution);
			try {
				final File jdbcExtractsDir = extractor.extract(conf,client);
				if (jdbcExtractsDir != null) {
					try {
						collector.add(jdbcExtractsDir, "*");
						return true;
					} catch (IOException e) {
						log.error(SERVER_LOCAL_MARKER,String.format("Não é possível ler os arquivos de dados do diretório temporário %s \n", jdbcExtractsDir.getAbsolutePath()));
						System.exit(1);
					}
				} else {
					// sem diretório de extração não há arquivo para upload
					return false;
				}
			}catch (IOException e) {
				log.error(SERVER_LOCAL_MARKER,"Erro ao extrair os dados do banco de dados \n");
				log.debug(e.getMessage());
				System.exit(1);
			}catch (SQLException e) {
				log.error(SERVER_LOCAL_MARKER,"Erro ao extrair os dados do banco de dados \n");
				log.debug(e.getMessage());
				System.exit(1);
			}
		}
		return true;
	}
	
	/**
	 * Unlike the JDBC step, a read failure here is logged at info level and the run continues
	 * without these files.
	 */
	public void fsExtract(Collector collector) {
		if (conf.getFsInputDir() != null) {
			try {
				collector.add(conf.getFsInputDir(), conf.getFsWildcard());
			} catch (IOException e) {
				log.info(SERVER_LOCAL_MARKER,String.format("Não foi possível ler o arquivo %s \n", conf.getFsInputDir()));
			}
		}
	}
	/**
	 * Obter o ID da execução
	 */
	private static String getIdExecution(){
		 // Milliseconds since the epoch as a decimal string, for example "1700000000000".
		 Calendar calendar = Calendar.getInstance();
	     Date dateTime = calendar.getTime();
	     return Long.toString(dateTime.getTime());	
	}
	
	/**
	 * Main entry method.
	 *
	 * @param args command-line parameters
	 */
	public static void main(final String[] args)throws ParseException {
		// Every Exception ends here and is logged with an ERROR status, but main then returns
		// normally instead of calling System.exit.
		try{
			long startTime = System.currentTimeMillis();
			// Logging is reconfigured before the constructor so that configuration-loading
			// messages already use the external log4j file when it exists.
			prepareLog4J2();
			Main m = new Main(args);
			// Posted after construction because the event reads the title and process path from
			// the loaded configuration.
			m.minglePostStart();
			log.info(SERVER_LOCAL_MARKER, "Início do processo do agent... \n");
			log.info(SERVER_LOCAL_MARKER, "Agent: 3.2.2 \n");
			m.run(args);
			long stopTime = System.currentTimeMillis();
			log.info(SERVER_LOCAL_MARKER, "Fim do processo do agent \n");
			endExecution(startTime,stopTime);	
		}catch(Exception e){
			log.error(SERVER_LOCAL_MARKER, "Houve um erro ao iniciar o Agent: "+e.getMessage() +'\n');
			log.error(SERVER_LOCAL_MARKER,String.format("Status de execução: %s \n","ERROR"));
		}
	}
	
	/**
	 * Protocol, host, username and password from the configuration; both API clients in this class
	 * are built from it.
	 */
	private static NamePasswordConfiguration buildNamePasswordConfiguration(Configuration conf) {
		return new NamePasswordConfiguration(
				conf.getGdcApiProtocol(),
				conf.getGdcApiHost(),
				conf.getGdcUsername(),
				conf.getGdcPassword()
		);
	}
	
	/**
	 * Logs without a marker and returns its input unchanged, so it can be used inline.
	 */
	public static String MsgError(String msg){
		log.error(msg+'\n');
		return msg;
		
	}

	/*
	 * Parâmetro 1: tipo do evento
	 * Parâmetro 2: map com os parâmetros do evento no formato chave e valor
	 */
	 private static void minglePost(String type,Map<String,String> event) {
    	     	     	 
    	// Each post builds a new Mingle carrying the shared execution id.
    	Mingle mingle = new Mingle();
    	mingle.setType(type);
    	mingle.setExecId(idExecution);
    	mingle.setEvent_params(event);
    	mingle.postLogMingle();    	 
    }
	 
	 
	 private void minglePostStart(){
		 if (conf.getTitle() != null) {
			 log.info(SERVER_LOCAL_MARKER,"Projeto: "+conf.getTitle()+"\n") ;
			}

		Map<String,String> event = new HashMap<>();
		// A path such as /gdc/projects/abc/dataload/processes/xyz splits into "", gdc, projects,
		// abc, dataload, processes, xyz, so index 3 is abc and index 6 is xyz. If the path is null
		// or too short, the fields keep the whole path or null. If only index 6 is missing,
		// projectId is already the segment while processId stays the whole path.
		String projectId = conf.getGdcEtlProcessPath();
		String processId = conf.getGdcEtlProcessPath();
		try {
			projectId = projectId.split("/")[3];
			processId = processId.split("/")[6];
		} catch (Exception e) {
		}
		event.put("product", "Smart Analytics");
		event.put("projectName", conf.getTitle());
		event.put("projectId", projectId);
		event.put("processId", processId);
		minglePost("START_EXTRACTION",event);  
	 }
	 
	 /**
	  * The finish event carries only the rewritten log URL.
	  */
	 private static void minglePostFinish(String urlLog ){
		 	Map<String,String> event = new HashMap<>();
		 	event.put("urlFinalLog", urlLog);
	    	minglePost("FINISH_EXTRACTION",event); 
	 }

	private static void prepareLog4J2() {
		// The code-source path has a leading slash and ends in the jar or class directory, e.g.
		// "/C:/app/agent.jar"; cutting the slash before a drive letter and the last segment turns
		// it into "C:/app" ("/opt/app" on Unix), and the log4j file name is then appended.
		String getPath = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		getPath = getPath.substring(getPath.indexOf(':') == 2 ? 1 : 0, getPath.lastIndexOf("/"));
		getPath += "/" + LOG4J_FILENAME;

		String decodePath = null;
		try {
			// The code-source path is percent-encoded, so sequences such as %20 must be decoded
			// before the file can be found.
			decodePath = URLDecoder.decode(getPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		File log4jfile = new File(decodePath);
		// When no log4j file sits next to the jar or class directory, the default logging
		// configuration stays in place.
		if (log4jfile.exists()) {
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			context.setConfigLocation(log4jfile.toURI());
		}
	}
	
	/**
	 * Hours are taken modulo 24, so a run of a day or more loses whole days; 3,725,000 ms gives 1
	 * h, 62 % 60 = 2 min and 3725 % 60 = 5 s, logged as "01h 02min 05s".
	 */
	private static void endExecution(Long startTime, Long stopTime){
		String Elapsed=null;
		log.info(SERVER_LOCAL_MARKER,"Fim do processo do agent\n");	
		long executionTime = stopTime - startTime;
		int seconds = (int) (executionTime / 1000) % 60 ;
	    int minutes = (int) ((executionTime / (1000*60)) % 60);
	    int hours   = (int) ((executionTime / (1000*60*60)) % 24);
	    if( hours > 0 ){
	    	Elapsed =String.format("%02dh %02dmin %02ds", hours,minutes,seconds);
	    }else{
	    	// Runs under an hour omit the hour field; 65,000 ms is logged as "01min 05s".
	    	Elapsed = String.format("%02dmin %02ds", minutes,seconds);
	    }
		log.info(SERVER_LOCAL_MARKER,String.format("Tempo de execução total: %s \n", Elapsed));		
	}
	
	

}
