/*
 * Opens a JDBC connection by loading a driver class at runtime from a configured jar path through
 * its own URLClassLoader, then connecting with the username, password and URL held in the shared
 * DataInterface.data.database settings. connect calls loadDriver first, which stores that class
 * loader in a static field, and close later shuts it, so close relies on loadDriver having run
 * since the field starts null. A missing setting raises a NullPointerException whose message is
 * the setting key, which connect logs and rethrows. When an Oracle schema is configured, the
 * session's current schema is switched before the connection is returned.
 */
package com.lorredex.agent.jdbc;

import com.lorredex.agent.DataInterface;
import com.lorredex.agent.Logging;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import static com.lorredex.agent.DataInterface.getLocaleMessage;

/**
 * <p>Classe referente à conexão com o banco de dados</p>
 */
public class JdbcConnector {

    /**
     * Set on each loadDriver call, overwriting any earlier loader; close shuts only the one set
     * last.
     */
    private static URLClassLoader urlCl = null;

    /**
     * <p>Metodo que conecta ao banco de dados</p>
     *
     * @return Connection
     * @throws Exception
     */
    public static Connection connect() throws Exception {
        Logging.writeToLog(2, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION"));
        Connection conn = null;
        try {
            // The driver is loaded before the credentials are checked, so a missing driver path or
            // class is reported ahead of a missing username.
            Driver driverBD = loadDriver(null);

            // The key passed as the message is inserted into the localized FIELD_EMPTY_ERROR text
            // by the NullPointerException handler below.
            if (DataInterface.data.database.getDbAngular().getUsername() == null) throw new NullPointerException("jdbc.username");
            if (DataInterface.data.database.getDbAngular().getPassword() == null) throw new NullPointerException("jdbc.password");
            if (DataInterface.data.database.getDbAngular().getConnectionString() == null) throw new NullPointerException("jdbc.url");

            Logging.writeToLog(5, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_LOGIN"));
            Properties props = new Properties();
            props.setProperty("user", DataInterface.data.database.getDbAngular().getUsername());
            props.setProperty("password", DataInterface.data.database.getDbAngular().getPassword());
            // The driver instance is called directly instead of through DriverManager, so it need
            // not be registered or visible to this class's loader.
            conn = driverBD.connect(DataInterface.data.database.getDbAngular().getConnectionString(), props);
            // A driver answers null for a URL it does not accept
            if (conn == null) throw new SQLException(DataInterface.data.database.getDbAngular().getConnectionString());

            // If switching the schema fails, oracleAlterSession closes conn itself before the
            // SQLException reaches the handler below.
            if (DataInterface.data.database.getOracleSchema() != null) oracleAlterSession(conn);
            Logging.writeToLog(5, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_LOGIN_OK"));
        } catch (NullPointerException ex) {
            Logging.writeToLog(0,
                               getLocaleMessage("JDBC_CONNECTOR.FIELD_EMPTY_ERROR", new String[] { ex.getMessage() }));
            throw ex;
        } catch (SQLException ex) {
            Logging.writeToLog(0, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_LOGIN_ERROR"));
            throw ex;
        } catch (Exception ex) {
            // Reached by failures without their own handler, such as the ClassNotFoundException
            // rethrown by loadDriver or a failed instantiation.
            Logging.writeToLog(0, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_ERROR"));
            throw ex;
        }
        Logging.writeToLog(2, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_OK"));
        return conn;
    }

    /**
     * <p>Metodo que carrega o diver do banco de dados</p>
     *
     * @return Driver
     * @throws Exception
     */
    protected static Driver loadDriver(String[] args) throws Exception {
        Class<?> driverC = null;
        Driver driver = null;
        if (DataInterface.data.database.getDbAngular().getDriverPath() == null) throw new NullPointerException("jdbc.driver_path");
        if (DataInterface.data.database.getDbAngular().getDriverClass() == null) throw new NullPointerException("jdbc.driver");
        Logging.writeToLog(5, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_CLASS"));
        try {
            // 	Cria Classe URL com o ClassLoader Principal
            urlCl = new URLClassLoader(new URL[] { DataInterface.data.database.getDriverPathURL() }, ClassLoader.getSystemClassLoader());
            // Classe referência de acordo com ClassLoader do URL
            driverC = urlCl.loadClass(DataInterface.data.database.getDbAngular().getDriverClass());
            // newInstance runs the public no-argument constructor; a class that is not a Driver
            // fails the cast with ClassCastException.
            driver = (Driver) driverC.newInstance();
        } catch (ClassNotFoundException ex) {
            Logging.writeToLog(0, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_CLASS_ERROR"));
            throw ex;
        }
        Logging.writeToLog(5, getLocaleMessage("JDBC_CONNECTOR.DATABASE_CONNECTION_CLASS_OK"));
        return driver;
    }

    /**
     * <p>Metodo que define o esquema de banco a ser utilizado no Oracle</p>
     *
     * @param conn
     * @throws Exception
     */
    public static void oracleAlterSession(Connection conn) throws Exception {
        String schema = DataInterface.data.database.getOracleSchema();
        // The schema text is appended unchanged, so a schema of HR gives "ALTER SESSION SET
        // CURRENT_SCHEMA = HR".
        String alterSession = "ALTER SESSION SET CURRENT_SCHEMA = " + schema;
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(alterSession);
        } catch (SQLException ex) {
            Logging.writeToLog(0, getLocaleMessage("JDBC_CONNECTOR.ORACLE_SESSION_ERROR",
                                                   new String[] { schema }));
            // The caller never receives this connection, so it is closed here before the error is
            // rethrown.
            conn.close();
            throw ex;
        }
    }

    /**
     * <p>Metodo encarregado de encerrar a conexao</p>
     *
     * @throws IOException
     */
    public static void close() throws IOException {
        // 	Finaliza o class loader do driver
        urlCl.close();
    }

}
