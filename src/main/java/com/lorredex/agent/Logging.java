package com.lorredex.agent;

import com.lorredex.agent.jdbc.JdbcConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LoggerContext;

public class Logging {
	/**
	 * Mode 0 writes through log4j. Any other value writes tagged buffer lines to standard output
	 * and standard error. Main picks 1 when it gets a single argument.
	 */
	public static Integer mode = 0;
	
	// The logger object as static variable to make it accessible to all classes
    private static Marker SERVER_LOCAL_MARKER;
    private static Logger log = LogManager.getLogger(JdbcConnector.class.getName());
    public static final String CNST_LOG4J_FILENAME = "log4j2.properties";
    
	
	// Tags for the output buffer
	private static final String CNST_BUFFER_BEGIN="<buffer>";
	private static final String CNST_BUFFER_END="</buffer>";
	
	/**
	 * message_string receives a string the caller has already quoted, and message_json receives
	 * raw JSON. A null argument prints as null.
	 */
	private static String logformat = CNST_BUFFER_BEGIN + "{\"timestamp\":\"%s\",\"level\":\"%s\", \"message_string\":%s,\"message_json\":%s}" + CNST_BUFFER_END + "\n";
	/**
	 * Row 0 holds the raw characters and row 1 their escaped forms, column by column.
	 */
	private static String[][] escapeCharacters = { { "\n", "\r" }, { "\\n", "\\r" }}; 
	
	public Logging(Integer mode) {
        try {
            init(mode);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Inicializa o componente de logging da aplicação neste caso 
	 * log4j 2.
	 * @throws UnsupportedEncodingException 
	 */
	public static void init(Integer mode) throws UnsupportedEncodingException {
		
		setMode(mode);
		
		//Se for a versao console configura o log4j2
		if(mode==0) {	
			// The file is looked up in the working directory. Without it, the default log4j
			// configuration stays in effect.
			File file = new File(System.getProperty("user.dir"), CNST_LOG4J_FILENAME);
			if(file.exists()){
				LoggerContext context =  (LoggerContext) LogManager.getContext(false);
				context.setConfigLocation(file.toURI());
			} 
		}

	}
	
	/**
     * Returns messages either to the standard or the error output of the Java process depending
     * on whether they are recoverable situations.
     * @param loglevel
     * @param message
     */
    public static void writeToLog(Integer loglevel, String message) {
        writeToLog(loglevel, message, null);
    }
     
    /**
     * Returns messages either to the standard or the error output of the Java process depending
     * on whether they are recoverable situations.
     * @param loglevel
     * @param message
     * @param e
     */
    public static void writeToLog(Integer loglevel, String message, Exception e) {
        
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX");
        
        // Convert the unwanted characters; in the buffer's JSON string, backslashes and quotes too
        if(mode!=0 && loglevel!=6) {
        	message = message.replace("\\", "\\\\").replace("\"", "\\\"");
        }
        for(int i=0; i < escapeCharacters.length; i++) {
        	message = message.replace(escapeCharacters[0][i], escapeCharacters[1][i]);
        }
        
        // Levels 0, 1, 2 and 5 map to error, warn, info and debug. Level 6 passes JSON through and
        // is reported as level 5. Any other level writes nothing, though an exception is still
        // written. In buffer mode only level 0 and exceptions go to standard error.
        switch (loglevel) {
            case 0:
                if(mode==0){
                		log.error(SERVER_LOCAL_MARKER, message  + "\n"); 
                } else {
                		System.err.printf(logformat, sdf.format(timestamp), loglevel, "\"" + message + "\"", null);
                }
                break;
            case 1:
            	if(mode==0){
            		log.warn(SERVER_LOCAL_MARKER, message  + "\n");
            	} else {
                    System.out.printf(logformat, sdf.format(timestamp), loglevel, "\"" + message + "\"", null);
	                }
                    break;
            case 2:
            	if(mode==0){
            		log.info(SERVER_LOCAL_MARKER, message  + "\n");
            	} else  {
                    System.out.printf(logformat, sdf.format(timestamp), loglevel, "\"" + message + "\"", null);
            	}   
                    break;
            
            case 5:
            	if(mode==0){
            		log.debug(SERVER_LOCAL_MARKER, message + "\n");
            	} else {
            		System.out.printf(logformat, sdf.format(timestamp), loglevel, "\"" + message + "\"", null);
            		
            	}
            	
            	break;

            case 6:
            	if(mode==0){
            		log.debug(SERVER_LOCAL_MARKER, message  + "\n");
            	} else {
            		System.out.printf(logformat, sdf.format(timestamp), 5, null, message);
            	}
            	
            	break;
            	
            default:
            	break;
        }
        if(e!=null){
        		if(mode==0){
        			log.error(SERVER_LOCAL_MARKER, e  + "\n");
        		}else {
        			// printStackTrace writes to standard error, so the trace lands between the
        			// buffer tags.
        			System.err.print(CNST_BUFFER_BEGIN);
        			e.printStackTrace();
        			System.err.print(CNST_BUFFER_END);
        		}
        	
        }
    }
    
    public static void transferObject(String buffer) {
    	writeToLog(6, buffer);
    }



	/**
	 * @return the mode
	 */
	public static Integer getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public static void setMode(Integer mode) {
		Logging.mode = mode;
	}
	
	

}
