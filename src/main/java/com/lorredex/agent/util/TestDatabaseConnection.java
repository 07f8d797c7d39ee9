/*
 * Checks that the agent can open a database connection with its current configuration, then exits
 * with status 0 on success or 1 on failure. It sets up logging, loads configuration from one
 * buffer argument or from properties built from the arguments, opens and closes a JDBC connection,
 * and logs the elapsed time.
 */
package com.lorredex.agent.util;

import com.lorredex.agent.DataInterface;
import com.lorredex.agent.Logging;
import com.lorredex.agent.Main;
import com.lorredex.agent.Utils;
import com.lorredex.agent.jdbc.JdbcConnector;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class TestDatabaseConnection {
    
    /**
     * Log messages are keyed by name; double-brace initialisation makes an anonymous HashMap
     * subclass, which is why it declares serialVersionUID.
     */
    private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {            
        private static final long serialVersionUID = 1L;

        {
            put("TEST_DATABASE_CONNECTION", "Inicializando teste de conexão ao banco de dados.");
            put("TEST_DATABASE_CONNECTION_OK", "Teste de conexão bem sucedido.");
            put("TEST_DATABASE_CONNECTION_ERROR", "Falha no teste de conexão ao banco de dados.");
        }
    };
    
    public static void main(String[] args) throws Exception {
        long startTime = 0L;
        long stopTime = 0L;
        Connection conn = null;
        
        try {
            startTime = System.currentTimeMillis();
            
            // Exactly one argument selects logging level 1; zero or several arguments select 0.
            if (args.length == 1) {
                Logging.init(1);
            } else {
                Logging.init(0);
            }

            Logging.writeToLog(2, CNST_MESSAGES.get("TEST_DATABASE_CONNECTION"));
            Utils.writeAgentVersion();
            
            // A single argument is a configuration buffer; otherwise load properties from the arguments
            if (args.length == 1) {
                DataInterface.parseBuffer(args[0]);
            } else {
                DataInterface.parseConfiguration(Main.loadProperties(args));
            }

            // Configuration must be parsed first; the connection and the connector are both closed
            // before success is logged.
            conn = JdbcConnector.connect();
            conn.close();
            JdbcConnector.close();
            
            stopTime = System.currentTimeMillis();
            Logging.writeToLog(2, CNST_MESSAGES.get("TEST_DATABASE_CONNECTION_OK"));
            Utils.writeExecutionTime(startTime, stopTime);            
            Thread.sleep(5000);
            System.exit(0);
        } catch (Exception ex) {
            // Any exception from setup, configuration or connecting ends here, is logged with its
            // details and exits with status 1.
            Logging.writeToLog(2, CNST_MESSAGES.get("TEST_DATABASE_CONNECTION_ERROR"), ex);
            System.exit(1);
        }
    }
}
