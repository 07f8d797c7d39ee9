/*
 * Extracts each configured dataset from a JDBC connection into a CSV file named after its mapping
 * key, inside a new temporary directory. When the TSA setting is true, the HJJ and HJK queries are
 * first rewritten by ValidateQuery, and checkExtraction polls the HJK status row. If that check
 * still fails after its retries, the method returns null without extracting anything. Dataset
 * queries go through alias, optional date wrapping and, under TSA, ValidateQuery before
 * writeResultSet writes them; TSA also adds CONF.csv and APP.csv. The marker and execution id are
 * static fields set by the constructor, and minglePostRunning reports a RUNNING event once
 * extraction ends.
 */
package com.lorredex.agent.jdbc;

import au.com.bytecode.opencsv.CSVWriter;

import com.lorredex.agent.Configuration;
import com.lorredex.agent.Mingle;
import com.lorredex.agent.api.GdcRESTApiWrapper;
import com.lorredex.agent.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Only the connector is per instance; the marker and execution id are static, so the most recently
 * constructed instance sets them for every instance.
 */
public class JdbcExtractor {

    private Logger log = LogManager.getLogger(JdbcExtractor.class.getName());
    private static Marker SERVER_LOCAL_MARKER;
    private static String idExecution;
    private final JdbcConnector connector;
    /**
     * These codes, and the configured code passed to ValidateQuery, are compared with
     * SQLException.getErrorCode(); any match starts the column-blanking retry there.
     */
    public static final int ERROR_COLUMN_SQLSERVER = 207;
    public static final int ERROR_COLUMN_ORACLE = 904;
    public static final int ERROR_COLUMN_DB2 = -206;
    public static final int ERROR_COLUMN_POSTGRES = 7;
    public static final int ERROR_COLUMN_PROGRESS = -210074;
    public static final int ERROR_COLUMN_MYSQL = 1054;
    public static final int ERROR_COLUMN_INFORMIX = -217;

    public JdbcExtractor(JdbcConnector connector, String id) {
        this.connector = connector;
        idExecution = id;
        // The marker name is a quoted fragment; for id "abc" it becomes
        // idExecution":"abc","server":"Local.
        SERVER_LOCAL_MARKER = MarkerManager.getMarker("idExecution\":\"" + id + "\"," + "\"server\":\"" + "Local");
    }

    /**
     * Returns the temp directory, or null when the status check fails, FIELD_DATE is missing, or
     * the mapping is empty; the three numeric settings are parsed with Integer.parseInt, so null
     * or non-numeric text throws NumberFormatException even when TSA is off.
     */
    public File extract(Configuration conf, GdcRESTApiWrapper client) throws SQLException, IOException, ParseException {

        Map<String, String> datasets = conf.getJdbcExtractMappings();
        // Boolean.valueOf(String) is true only for "true" in any case; null or other text disables
        // all TSA steps.
        boolean TSA = Boolean.valueOf(conf.getGdcTSA());
        int hjkSecond = Integer.parseInt(conf.getHjkSecond());
        int hjkTrying = Integer.parseInt(conf.getHjkTrying());
        int errorCode = Integer.parseInt(conf.getGdcErrorCode());
        String jdbcFileDate = conf.getJdbcFileDate();
        String jdbcFormatDate = conf.getJdbcFormatDate();
        String jdbcAlias = conf.getJdbcAlias();
        String gdcVersion = conf.getGdcVersion();
        Connection conn = connector.connect();
        Boolean error = false;
        String strHJJ = null;
        String strHJK = null;
        List<String> dateValues = null;
        // Splitting on FIELD_DATE gives the prefix and suffix that wrap each listed field; for
        // "CAST(FIELD_DATE AS DATE)" a field F becomes "CAST(F AS DATE)".
        String[] splitDate = jdbcFormatDate != null ? jdbcFormatDate.split("FIELD_DATE") : null;
        boolean extracted = true;
        boolean allExtracted = true;

        log.info(SERVER_LOCAL_MARKER, "Gerando os aquivos de dados... \n");

        // The HJJ and HJK queries are kept because writeResultsetConf and checkExtraction reuse
        // them later with extra clauses appended.
        if (TSA) {

            try {
                for (Map.Entry<String, String> entry : datasets.entrySet()) {

                    if (entry.getKey().equals("HJJ")) {
                        strHJJ = alias(jdbcAlias, entry.getValue(), entry.getKey());
                        strHJJ = ValidateQuery(conn, strHJJ, entry.getKey(), errorCode);
                    }

                    if (entry.getKey().equals("HJK")) {
                        strHJK = alias(jdbcAlias, entry.getValue(), entry.getKey());
                        strHJK = ValidateQuery(conn, strHJK, entry.getKey(), errorCode);
                    }
                }

                // error is true only when the last status check failed; it then skips all
                // extraction.
                error = checkExtraction(conn, strHJK, hjkSecond, hjkTrying);
            } catch (SQLException | RuntimeException e) {
                // The connection is closed before rethrowing, since the normal close only happens
                // in the later finally block or else branch.
                conn.close();
                throw e;
            }

        }

        if (!error) {

            File tmpdir = createTempDir();
            int extracts = 0;
            boolean formatDate = false;

            // Date wrapping applies only when both the file path and the format are configured.
            if (jdbcFileDate != null && jdbcFormatDate != null) {

                if (!jdbcFormatDate.contains("FIELD_DATE")) {
                    log.error(SERVER_LOCAL_MARKER, "Campo gdc.jdbc.format_date precisa do parametro FIELD_DATE \n");
                    conn.close();
                    return null;
                }

                //read file 
                FileUtil fileUtil = new FileUtil();
                // Each value read from this file is treated as text to wrap inside every dataset
                // query.
                dateValues = fileUtil.readFileList(jdbcFileDate);
                formatDate = true;
            }

            try {

                for (Map.Entry<String, String> entry : datasets.entrySet()) {

                    String query = alias(jdbcAlias, entry.getValue(), entry.getKey());

                    if (formatDate) {

                        // Matching is plain substring and String.replace changes every occurrence,
                        // so a value that is part of a longer name is wrapped there too.
                        for (String data : dateValues) {

                            if (query.contains(data)) {
                                query = query.replace(data, splitDate[0] + data + splitDate[1]);
                            }
                        }

                        // Replacing the two columns with two empty literals keeps the column count
                        // of the select list the same; this happens only in the date-format
                        // branch.
                        query = query.replace(",D_E_L_E_T_,R_E_C_N_O_",",'',''");

                        // Validation runs after wrapping, so ExtractColumns sees the wrapped
                        // expressions rather than the bare fields.
                        if (TSA) {
                            query = ValidateQuery(conn, query, entry.getKey(), errorCode);
                        }

                        // A SQL failure returns false instead of throwing, so the remaining
                        // datasets are still extracted.
                        extracted = writeResultSet(conn, query, tmpdir, entry.getKey() + ".csv");

                        // Once any dataset fails, allExtracted stays false for the rest of the
                        // loop.
                        if (allExtracted) {
                            allExtracted = extracted;
                        }

                    } else {

                        if (TSA) {
                            query = ValidateQuery(conn, query, entry.getKey(), errorCode);
                        }

                        extracted = writeResultSet(conn, query, tmpdir, entry.getKey() + ".csv");

                        if (allExtracted) {
                            allExtracted = extracted;
                        }

                    }

                    // Failed datasets are counted too, so the result is null only when the mapping
                    // had no entries.
                    extracts++;
                }

                if (TSA) {

                    // CONF.csv and APP.csv are written on the same connection before the finally
                    // block closes it.
                    writeResultsetConf(conn, tmpdir, strHJJ, strHJK, gdcVersion);

                    writeResultsetApps(tmpdir, conf, client);
                }

                if (!allExtracted) {
                    log.debug(SERVER_LOCAL_MARKER, "Os dados de algumas tabelas não foram extraídos \n");
                }

                log.info(SERVER_LOCAL_MARKER, "Fim da geração dos arquivos de dados \n");

            } finally {
                // The connection is closed and the RUNNING event is posted even when extraction
                // throws.
                conn.close();
                minglePostRunning(conf);
            }

            return extracts == 0 ? null : tmpdir;

        } else {
          
            conn.close();
            return null;

        }
        
    }

    /**
     * The query is run with a condition that makes it return no rows, so only parsing and column
     * resolution are tested. On a matching error code, each select-list column found in the error
     * message is replaced by '' and the query is retried. The loop stops on success, on any other
     * code, or when no column matches; those other SQL errors are swallowed and the current text
     * is returned.
     */
    public String ValidateQuery(Connection conn, String query, String table, int errorCode) throws SQLException {

        Statement stmt = null;
        String[] columnsList = null;
        String errorMsg = "";
        String auxQuery = "";

        boolean isQryOk = false;

        columnsList = ExtractColumns(query);

        while (!isQryOk) {

            try {

                stmt = conn.createStatement();
                auxQuery = query;

                // The check for WHERE is case-sensitive and replace changes every occurrence;
                // "SELECT A FROM T WHERE X=1" becomes "SELECT A FROM T  WHERE 1 = 2 AND  X=1",
                // while a query without WHERE simply gets " WHERE 1 = 2 " appended.
                if (auxQuery.contains("WHERE")) {
                    auxQuery = auxQuery.replace("WHERE", " WHERE 1 = 2 AND ");
                } else {
                    auxQuery = auxQuery + " WHERE 1 = 2 ";
                }

                stmt.executeQuery(auxQuery);
                isQryOk = true;

            } catch (SQLException e) {

                if (e.getErrorCode() == ERROR_COLUMN_POSTGRES
                        || e.getErrorCode() == ERROR_COLUMN_ORACLE
                        || e.getErrorCode() == ERROR_COLUMN_SQLSERVER
                        || e.getErrorCode() == ERROR_COLUMN_PROGRESS
                        || e.getErrorCode() == ERROR_COLUMN_DB2
                        || e.getErrorCode() == ERROR_COLUMN_MYSQL
                        || e.getErrorCode() == ERROR_COLUMN_INFORMIX
                        || e.getErrorCode() == errorCode) {

                    boolean lContain = false;

                    errorMsg = e.getMessage();
                    // Quotes are stripped so that a column name quoted in the message still
                    // matches the bare name in the select list.
                    errorMsg = errorMsg.replace("\"", "");
                    errorMsg = errorMsg.replace("'", "");

                    for (String column : columnsList) {

                        if (errorMsg.toUpperCase().contains(column.trim().toUpperCase())) {

                            // Word boundaries keep column A1 from changing A10; for example, a
                            // message naming B turns "SELECT A, B FROM T" into "SELECT A, '' FROM
                            // T".
                            query = query.replaceAll("\\b" + column.trim() + "\\b", "''");

                            lContain = true;
                            isQryOk = false;
                        }
                    }

                    // When no column appears in the message, the query is accepted as it is, which
                    // ends the loop instead of retrying the same text.
                    if (!lContain) {
                        isQryOk = true;
                    }

                } else {
                    isQryOk = true;
                }

            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        }

        return query;
    }

    /**
     * Takes the text from index 7 up to the first FROM, searched without regard to case, and
     * splits it on commas. "SELECT A, B FROM T" gives "A" and " B ", which callers trim. The query
     * must start with a seven-character prefix such as "SELECT " and contain FROM after it, or
     * substring throws. Commas inside function calls split one expression into pieces.
     */
    public String[] ExtractColumns(String query) {
        int posicaoFrom = 0;
        String[] columnsList = null;
        posicaoFrom = query.toUpperCase().indexOf("FROM");
        query = query.substring(7, posicaoFrom);
        columnsList = query.split(",");
        return columnsList;
    }

    /**
     * Writes SQL result set to a file.
     */
    private boolean writeResultSet(Connection conn, String sql, File tmpdir, String filename) throws IOException {

        Statement stmt = null;
        try {

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            try {
                Writer writer = new FileWriter(tmpdir.getAbsolutePath() + File.separator + filename);
                CSVWriter csv = new CSVWriter(writer, ',', '"', '"', "\n");

                try {
                    csv.writeAll(rs, true);
                } finally {
                    csv.close();
                }
            } finally {
                rs.close();
            }

        } catch (SQLException e) {
            log.debug(SERVER_LOCAL_MARKER, e.getMessage() + '\n');

            return false;

        } finally {

            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                log.debug(SERVER_LOCAL_MARKER, "Erro ao fechar a conecção com o banco de dados \n");
                log.debug(SERVER_LOCAL_MARKER, e.getMessage() + '\n');
            }

        }

        return true;
    }

    /**
     * Writes SQL result set to a file.
     */
    private void writeResultsetConf(Connection conn, File tmpdir, String strHJJ, String strHJK,
            String gdcVersion) throws IOException, ParseException {

        Statement stmt = null;
        Statement stmt2 = null;
        String HJJ_PERINI = null;
        String HJJ_PERFIN = null;
        String HJJ_PERINI_PARAM = null;
        String HJJ_PERFIN_PARAM = null;
        // The layout is chosen from the query text, not from result metadata, so both column names
        // must appear in strHJJ.
        boolean hasEmpFil = strHJJ.contains("HJJ_EMPRES")
                && strHJJ.contains("HJJ_ESTABL");

        // Every version except "12" uses the short layout without the two empty columns
        boolean isV11 = gdcVersion == null || !gdcVersion.equals("12");

        try {

            stmt = conn.createStatement();
            ResultSet rsHJJ = stmt.executeQuery(strHJJ);

            stmt2 = conn.createStatement();
            // The filter is appended directly, so strHJK must not already have a WHERE clause.
            ResultSet rsHJK = stmt2.executeQuery(strHJK + " WHERE HJK_CPARAM = 'START'");

            try {

                Writer writer = new FileWriter(tmpdir.getAbsolutePath() + File.separator + "CONF.csv");
                CSVWriter csv = new CSVWriter(writer, ',', '"', '"', "\n");

                try {

                    if (hasEmpFil) {

                        String[] header = {"HJJ_CDFATO", "HJJ_EMPRES", "HJJ_ESTABL", "HJJ_PERINI", "HJJ_PERFIN"};
                        csv.writeNext(header);

                    } else if (isV11) {

                        String[] header = {"HJJ_CDFATO", "HJJ_PERINI", "HJJ_PERFIN"};
                        csv.writeNext(header);

                    } else {

                        String[] header = {"HJJ_CDFATO", "", "", "HJJ_PERINI", "HJJ_PERFIN"};
                        csv.writeNext(header);

                    }

                    // The result of next() is ignored; without a START row, getString throws an
                    // SQLException, which is caught below, leaving CONF.csv with only its header.
                    rsHJK.next();

                    String start = StringUtils.substring(rsHJK.getString("HJK_VPARAM"), 0, 8);

                    while (rsHJJ.next()) {

                        // HJJ_TIPFXA and HJJ_INFPER are compared untrimmed, unlike HJJ_TIPPER
                        // below.
                        if ("I".equals(rsHJJ.getString("HJJ_TIPFXA")) && !"F".equals(rsHJJ.getString("HJJ_INFPER"))) {

                            // trimToEmpty treats null and blank alike, so either bound missing
                            // sends both bounds to the reference date.
                            if ((!StringUtils.trimToEmpty(rsHJJ.getString("HJJ_PERINI")).isEmpty()
                                    && !StringUtils.trimToEmpty(rsHJJ.getString("HJJ_PERFIN")).isEmpty())) {

                                HJJ_PERINI = StringUtils.trim(rsHJJ.getString("HJJ_PERINI"));
                                HJJ_PERFIN = StringUtils.trim(rsHJJ.getString("HJJ_PERFIN"));
                            } else {
                                HJJ_PERINI = start;
                                HJJ_PERFIN = start;
                            }

                        } else if (rsHJJ.getString("HJJ_PERINI") != null && rsHJJ.getString("HJJ_PERFIN") != null) {

                            // A blank offset counts as zero; non-numeric text makes
                            // Integer.parseInt throw NumberFormatException, which is not caught in
                            // this method.
                            HJJ_PERINI_PARAM
                                    = StringUtils.trim(rsHJJ.getString("HJJ_PERINI")).isEmpty() ? "0"
                                            : StringUtils.trim(rsHJJ.getString("HJJ_PERINI"));

                            HJJ_PERFIN_PARAM
                                    = StringUtils.trim(rsHJJ.getString("HJJ_PERFIN")).isEmpty() ? "0"
                                            : StringUtils.trim(rsHJJ.getString("HJJ_PERFIN"));

                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                            Date dtstart = df.parse(start);

                            if ("D".equals(StringUtils.trim(rsHJJ.getString("HJJ_TIPPER")))) {

                                Calendar calmonthini = Calendar.getInstance();
                                calmonthini.setTime(dtstart);
                                // Calendar.add accepts negative offsets and rolls over month and
                                // year boundaries; offsets 0 and 6 give the reference day and six
                                // days after it.
                                calmonthini.add(Calendar.DATE, Integer.parseInt(HJJ_PERINI_PARAM));

                                Date dtini = calmonthini.getTime();
                                HJJ_PERINI = df.format(dtini);

                                Calendar calmonthfin = Calendar.getInstance();
                                calmonthfin.setTime(dtstart);
                                calmonthfin.add(Calendar.DATE, Integer.parseInt(HJJ_PERFIN_PARAM));

                                Date dtfin = calmonthfin.getTime();
                                HJJ_PERFIN = df.format(dtfin);

                            } else {

                                // Month mode moves the reference date by whole months, then widens
                                // the range to full months: offsets -2 and 0 from a mid-March
                                // reference give the first of January through the last day of
                                // March.
                                Calendar calmonthini = Calendar.getInstance();
                                calmonthini.setTime(dtstart);
                                calmonthini.add(Calendar.MONTH, Integer.parseInt(HJJ_PERINI_PARAM));

                                Date monthini = calmonthini.getTime();

                                Calendar calfirstday = Calendar.getInstance();
                                calfirstday.setTime(monthini);
                                calfirstday.set(Calendar.DAY_OF_MONTH, 1);

                                Date firstMonth = calfirstday.getTime();

                                Calendar calmonthfin = Calendar.getInstance();
                                calmonthfin.setTime(dtstart);
                                calmonthfin.add(Calendar.MONTH, Integer.parseInt(HJJ_PERFIN_PARAM));

                                Date monthfin = calmonthfin.getTime();

                                Calendar callastday = Calendar.getInstance();
                                callastday.setTime(monthfin);
                                // The last day is found by moving to the first of the next month
                                // and stepping back one day, which gives 28, 29, 30 or 31 as the
                                // calendar dictates.
                                callastday.add(Calendar.MONTH, 1);
                                callastday.set(Calendar.DAY_OF_MONTH, 1);
                                callastday.add(Calendar.DATE, -1);

                                Date lastMonth = callastday.getTime();

                                HJJ_PERINI = df.format(firstMonth);
                                HJJ_PERFIN = df.format(lastMonth);
                            }
                        } else {
                            HJJ_PERINI = "";
                            HJJ_PERFIN = "";
                        }

                        // Each row uses the same layout as the header chosen above, so the columns
                        // stay aligned.
                        if (hasEmpFil) {
                            String[] line = {StringUtils.trim(rsHJJ.getString("HJJ_CDFATO")),
                                rsHJJ.getString("HJJ_EMPRES"), rsHJJ.getString("HJJ_ESTABL"), HJJ_PERINI, HJJ_PERFIN};
                            csv.writeNext(line);
                        } else if (isV11) {
                            String[] line = {StringUtils.trim(rsHJJ.getString("HJJ_CDFATO")),
                                HJJ_PERINI, HJJ_PERFIN};
                            csv.writeNext(line);
                        } else {
                            String[] line = {StringUtils.trim(rsHJJ.getString("HJJ_CDFATO")),
                                "", "", HJJ_PERINI, HJJ_PERFIN};
                            csv.writeNext(line);
                        }

                    }
                } finally {
                    csv.close();
                }

            } finally {
                rsHJJ.close();
                rsHJK.close();
            }

        } catch (SQLException e) {
            // SQL errors are only logged, so extract continues to APP.csv even when CONF.csv is
            // incomplete.
            log.error(SERVER_LOCAL_MARKER, "Error extracting data from database: %s "
                    + e.getMessage() + '\n');

        } finally {

            try {
                if (stmt != null) stmt.close();
                if (stmt2 != null) stmt2.close();
            } catch (SQLException e) {
                log.error(SERVER_LOCAL_MARKER, "Error extracting data from database: %s "
                        + e.getMessage() + '\n');
            }

        }
    }

    /**
     * A unique temp file name is reserved, then replaced by a directory at the same path; an
     * IOException is rethrown as a RuntimeException.
     */
    private File createTempDir() {
        try {
            File tmpdir = File.createTempFile("gdca-jdbc-", "");
            tmpdir.delete();
            tmpdir.mkdir();
            return tmpdir;
        } catch (IOException e) {
            throw new RuntimeException("Error creating a temp directory", e);
        }
    }

    /**
     * Polls the HJK STATUS row whose HJK_CDFATO is '___', empty or 'OK', reading only the first
     * row. A trimmed value of STOPPED, ERROR or RUNNING, or no row at all, counts as a failure.
     * Each failure decrements the tries and sleeps, and the loop repeats while tries remain above
     * zero. With hjkTrying 3 and RUNNING every time, there are three queries and three sleeps,
     * including one after the last query, and the result is true. A start value of zero or less
     * allows exactly one check.
     */
    public Boolean checkExtraction(Connection conn, String strHJK, int hjkSecond, int hjkTrying) throws SQLException {

        Boolean error;

        do {

            error = false;
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(strHJK + " WHERE HJK_CPARAM = 'STATUS' "
                    + "AND (HJK_CDFATO = '___' OR HJK_CDFATO = '' OR HJK_CDFATO = 'OK')");

            if (rs.next()) {

                if ("STOPPED".equals(StringUtils.trim(rs.getString("HJK_VPARAM")))
                        || "ERROR".equals(StringUtils.trim(rs.getString("HJK_VPARAM")))
                        || "RUNNING".equals(StringUtils.trim(rs.getString("HJK_VPARAM")))) {
                    error = true;
                    log.info(SERVER_LOCAL_MARKER, "O processo de extração de dados está em execução [HJK_VPARAM=RUNNING] \n");
                }

            } else {
                error = true;
                log.error(SERVER_LOCAL_MARKER, "Parametro HJK_CPARAM = STATUS "
                        + "está retornando diferente de HJK_CDFATO = '___' ou HJK_CDFATO = '' ou HJK_CDFATO = 'OK' \n");
            }
            rs.close();
            stmt.close();

            if (error) {

                try {
                    hjkTrying -= 1;

                    log.info(SERVER_LOCAL_MARKER, "Resta(m): " + hjkTrying + " tentativa(s) \n");

                    log.info(SERVER_LOCAL_MARKER, "Aguardar "
                            + hjkSecond + " segundos para verificar o status da extração da HJK \n ");

                    // The delay is hjkSecond times 1000 milliseconds; an interruption or any other
                    // exception here ends the JVM with status 1.
                    Thread.sleep(hjkSecond * 1000);

                } catch (Exception ex) {
                    log.error(SERVER_LOCAL_MARKER, "Tentiva de verificar o campo STATUS da HJK com erro \n");
                    log.debug(ex);
                    System.exit(1);
                }

                // Only an exact zero logs the final message, so a start value at or below zero
                // exits silently after one failed check.
                if (hjkTrying == 0) {
                    log.error(SERVER_LOCAL_MARKER, "Verificar Extrator :: "
                            + "Parametro HJK_VPARAM contem status ERROR ou RUNNING \n");
                }

            } else {
                // Success sets the tries to zero so that the loop ends with error false.
                hjkTrying = 0;
            }

        } while (hjkTrying > 0);

        return error;

    }

    /**
     * Prefixes the table name with the alias wherever it follows "FROM " or stands between spaces;
     * with alias dbo, "SELECT A FROM T1" becomes "SELECT A FROM dbo.T1". A null alias leaves the
     * query unchanged.
     */
    public String alias(String jdbcAlias, String query, String field) {

        if (jdbcAlias != null) {

            query = query.replace("FROM " + field,
                    "FROM " + jdbcAlias + "." + field);

            query = query.replace(" " + field + " ",
                    " " + jdbcAlias + "." + field + " ");
        }

        return query;
    }

    /**
     * Writes APP.csv with one application name per row. Configured entries whose value is "true"
     * come first; "gdc.etl.app.rh" set to true yields RH, and MAIN in any case expands to the
     * fixed list. Only when no entry is enabled does it log in with the client, read the project's
     * model version keys and log out. It then writes those keys in upper case, expanding an exact
     * "MAIN".
     */
    private void writeResultsetApps(File temp, Configuration conf, GdcRESTApiWrapper client) throws IOException {

        boolean project = true;
        Map<String, String> apps = null;
        Set<String> keys = null;

        CSVWriter csv = new CSVWriter(
                new FileWriter(
                        temp.getAbsolutePath() + File.separator + "APP.csv"), ',', '"', '"', "\n");
        try {

            apps = conf.getGdcEtlApps();
            keys = apps.keySet();

            for (String key : keys) {

                if (key != null && Boolean.valueOf(apps.get(key))) {

                    project = false;

                    if (!key.equalsIgnoreCase("MAIN")) {
                        String[] line = {key.trim().replace("gdc.etl.app.", "").toUpperCase()};
                        csv.writeNext(line);
                    }else{
                         legacyApp(csv);
                    }
                }
            }

            if (project) {

                client.login();

                log.debug(SERVER_LOCAL_MARKER, "Identificando apps instalados \n");
                apps = client.getModelVersion(conf.getProjectID());
                keys = apps.keySet();

                client.logout();

                for (String key : keys) {
                    if (key != null) {
                        if(!key.equals("MAIN")){
                        String[] line = {key.trim().toUpperCase()};
                        csv.writeNext(line);
                        }else{
                          legacyApp(csv); 
                        }
                    }
                }

            }

        } finally {
            csv.close();
        }
    }
    
    /**
     * Writes eleven fixed names, one per row; every MAIN occurrence found by the caller writes the
     * full list again.
     */
    private void legacyApp(CSVWriter csv){
        
        String apps[] = {"COMERCIAL_FULL","CONTROLADORIA_FULL","CRM_FULL",
                          "LOGISTICA_FULL","FINANCEIRO_FULL","SERVICOS_FULL",
                          "MATERIAIS_FULL","PRODUCAO_FULL","RH_FULL",
                          "VAREJO_FULL","SAUDE_FULL"}; 
                         
            for (String app :apps) {
                String[] line = {app.trim()};
                csv.writeNext(line);
            }      
    }

    /**
     * Builds the event map for the RUNNING notice. ETL parameters are joined as unquoted pairs
     * inside braces, so entries a=1 and b=2 give "{a:1,b:2}" and an empty map gives "{}".
     */
    private void minglePostRunning(Configuration conf) {

        Map<String, String> event = new HashMap<>();
        String etlParams = "{";
        String jarPath = "";

        for (Map.Entry<String, String> entry : conf.getGdcEtlParams().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            etlParams = etlParams + key + ":" + value + ",";
        }
        etlParams = etlParams.endsWith(",") ? etlParams.substring(0, etlParams.lastIndexOf(",")) : etlParams;
        etlParams = etlParams + "}";

        // The location of the code source is URL-decoded as UTF-8 so that escapes such as %20
        // become spaces; if decoding fails, the encoded path is kept.
        jarPath = JdbcExtractor.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            jarPath = URLDecoder.decode(jarPath, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        event.put("useInterface", Configuration.getUseInterface().toString());
        event.put("fsInputDir", conf.getFsInputDir());
        event.put("fsWildcard", conf.getFsWildcard());
        event.put("etlParams", etlParams);
        event.put("jarPath", jarPath);

        Mingle mingle = new Mingle();
        mingle.setType("RUNNING");
        // idExecution is the static value from the most recent constructor call, not necessarily
        // this instance's.
        mingle.setExecId(idExecution);
        mingle.setEvent_params(event);
        mingle.postLogMingle();
    }

}
