/*
 * Reads stored queries from the I01 process table and, depending on DataInterface.getMode(),
 * either writes each one as a file under the configured query folder or passes it as JSON to
 * Logging.transferObject. main sets up logging and DataInterface from one buffer argument or from
 * loaded properties before calling run, so run relies on DataInterface.data already being filled.
 * In mode 0, run checks privileges and then either unpacks a zip of query files or creates the dim
 * and fact folders, before reading the I01 rows. Fact rows with an empty FILIAL and a non-empty
 * FILANT are gathered in sharedFacts and written only after every row has been seen.
 */
package com.lorredex.agent.jdbc;

import com.lorredex.agent.DataInterface;
import com.lorredex.agent.Logging;
import com.lorredex.agent.Main;
import com.lorredex.agent.Utils;
import com.lorredex.agent.model.Entity;
import com.lorredex.agent.types.QueryJava;
import com.lorredex.agent.util.Decrypt;
import com.lorredex.agent.util.FileUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcExport {

    public static final String FACT_DIR = "fact";
    public static final String DIM_DIR = "dim";
    /**
     * The same value is both the monthly subfolder name and the execution mode set from
     * I01_TPEXTR, so changing it changes both the folder and the mode test.
     */
    public static final String MEN_DIR = "mensal";
    public static final String FILE_EXTENSION = ".sql";

    /**
     * Keyed by entity + company + "-_-" + directory + "-_-" + file name, holding one Entity per
     * target file; fillSharedFacts fills it and flushExportMapWriter drains it, within the
     * lifetime of one instance.
     */
    private Map<String, Entity> sharedFacts;

    public static final String CNST_LOG4J_FILENAME = "log4j2.properties";
    private static final Logger LOG = LogManager.getLogger(JdbcExport.class);

    /**
     * Portuguese log texts looked up by key; a key missing from the map would give null, and the
     * call sites that concatenate it would print "null".
     */
    private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put("EXPORTQUERY", "Início da exportação das queries da tabela I01.");
            put("EXPORTQUERY_OK", "Exportação concluída com sucesso.");
            put("EXPORTQUERY_ERROR", "Falha na exportação de queries.");
            put("WORKSPACE", "Ambiente do GoodData de destino: ");
            put("DATABASE_CONNECTION_ERROR", "Falha na conexão ao banco de dados.");
            put("I01_READ", "Extraindo informações da tabela I01 do Protheus.");
            put("I01_READ_OK", "Extração das informações bem sucedida.");
            put("I01_READ_ERROR", "Falha na extração das consultas.");
            put("I01_EXPORT_TELA", "Exportando as consultas para a aplicação Agent-Tela.");
            put("I01_EXPORT_JAVA", "Exportando as consultas para a pasta de queries.");
            put("I01_EXPORT_DECRYPT", "Descriptografando consulta...");
            put("I01_EXPORT_DECRYPT_OK", "Descriptografia bem sucedida.");
            put("I01_EXPORT_CONVERT", "Convertendo codificação da consulta...");
            put("I01_EXPORT_CONVERT_OK", "Conversão bem sucedida.");
            put("I01_EXPORT_OK", "Exportação bem sucedida.");
            put("I01_EXPORT_ERROR", "Falha na conexão das consultas.");
            put("I01_EXPORT_QUERY", "Exportando consulta ");
            put("CREATE_DIRECTORY", "Criando diretórios para exportação das consultas.");
            put("CREATE_DIRECTORY_OK", "Diretórios de destino criados..");
            put("CREATE_DIRECTORY_ERROR", "Falha na criação dos diretórios de destino.");
            put("WRITE_QUERY", "Gravando consulta ");
            put("WRITE_QUERY_OK", "Consulta gravada: ");
            put("WRITE_QUERY_ERROR", "Falha na gravação da consulta: ");
        }
    };

    /**
     * Exits with status 0 after a full export and with 1 on any exception, which is logged as
     * EXPORTQUERY_ERROR first.
     */
    public static void main( String[] args ) throws Exception {

        long startTime = 0L;
        long stopTime = 0L;

        try {
            startTime = System.currentTimeMillis( );

            // The one-argument test here and the one below must agree: a single argument is
            // treated as a configuration buffer, and any other count is handed to
            // Main.loadProperties.
            if(args.length == 1) {
                Logging.init( 1 );
            }
            else {
                Logging.init( 0 );
            }

            Logging.writeToLog( 2, CNST_MESSAGES.get("EXPORTQUERY"), null );

            Utils.writeAgentVersion( );

            if( args.length == 1 ) {
                DataInterface.parseBuffer( args[0] );
            }
            else {
                DataInterface.parseConfiguration( Main.loadProperties( args ) );
            }

            JdbcExport export = new JdbcExport();

            export.run();

            stopTime = System.currentTimeMillis( );

            Logging.writeToLog( 2, CNST_MESSAGES.get("EXPORTQUERY_OK"), null );

            Utils.writeExecutionTime( startTime, stopTime );

            System.exit( 0 );

        }
        catch( Exception e ) {
            Logging.writeToLog( 0, CNST_MESSAGES.get("EXPORTQUERY_ERROR"), e );

            System.exit( 1 );
        }
    }

    public JdbcExport( ) throws Exception {

        this.sharedFacts = new HashMap<String, Entity>();
    }

    /**
     * Mode-0 preparation happens before the connection is opened; a bare Exception from the
     * privilege check reaches main and ends the process with status 1.
     */
    public void run( ) throws SQLException, Exception {

        Connection conn = null;

        if(DataInterface.getMode() == 0 ) {

            if(!JdbcExtractor.tokenWithPrivileges()) throw new Exception();

            // When a zip is configured, its files are unpacked instead, and the dim and fact
            // folders are not created here.
            if(DataInterface.data.schedule.getZipFolder() != null && !DataInterface.data.schedule.getZipFolder().isEmpty()) {
                exportQueriesFromZip();
            }
            else createDirectories();

        }
        // The connection is opened in every mode; if connect throws, there is nothing yet to
        // close.
        conn = JdbcConnector.connect();

        // Closing the connection also closes its statement and result set
        try {
            Logging.writeToLog( 2, CNST_MESSAGES.get("I01_READ"), null );

            Statement statement = conn.createStatement();
            // The SELECT text is built by JdbcExtractor from this connection, and the loop below
            // reads the columns I01_ENTITY through I01_QUERY from its result.
            ResultSet rsQueries = statement.executeQuery( JdbcExtractor.getProcessTableQuery( conn ) );

            Logging.writeToLog( 2, CNST_MESSAGES.get("I01_READ_OK"), null );

            exportQueriesFromI01(rsQueries);
        }
        finally {
            conn.close();
        }
    }

    /**
     * Creates whichever of the query folder, its dim child and its fact child is missing; a
     * failure logs and ends the JVM with status 1, so a return from this method is always true.
     */
    public boolean createDirectories( ) {

        String folder = DataInterface.data.schedule.getQueryFolder();
        boolean hasDirectory = FileUtil.existsDirectory(folder);
        boolean hasDirectoryDim = FileUtil.existsDirectory(folder + "/" + DIM_DIR);
        boolean hasDirectoryFact = FileUtil.existsDirectory(folder + "/" + FACT_DIR);

        if( !(hasDirectory && hasDirectoryDim && hasDirectoryFact) ) {
            try {

                Logging.writeToLog( 2, CNST_MESSAGES.get("CREATE_DIRECTORY"), null );

                if(!hasDirectory) FileUtil.createDirectory(folder);
                if(!hasDirectoryDim) FileUtil.createDirectory(folder + "/" + DIM_DIR);
                if(!hasDirectoryFact) FileUtil.createDirectory(folder + "/" + FACT_DIR);

                Logging.writeToLog( 2, CNST_MESSAGES.get("CREATE_DIRECTORY_OK"), null );
            }
            catch(Exception e) {
                Logging.writeToLog( 2, CNST_MESSAGES.get("CREATE_DIRECTORY_ERROR"), null );
                System.exit(1);
            }
        }
        return true;
    }

    /**
     * Builds one QueryJava per row, reads and decrypts the stored query, then writes it to a file
     * in mode 0 or sends it as JSON otherwise; in mode 0 shared fact rows are held back and
     * written after the loop.
     */
    public void exportQueriesFromI01( ResultSet queries ) throws SQLException, IOException, Exception {

        Gson gson = new Gson();

        if( DataInterface.getMode() == 0) {
            Logging.writeToLog( 2, CNST_MESSAGES.get("I01_EXPORT_JAVA") );
        }
        else {
            Logging.writeToLog( 2, CNST_MESSAGES.get("I01_EXPORT_TELA") );
        }

        while(queries.next()) {

            QueryJava queryJava = new QueryJava();
            String queryString = "";

            // Every column is trimmed before use, and the name, type and mode tests below compare
            // against the trimmed values.
            queryJava.setEntity( queries.getString("I01_ENTITY").trim() );
            queryJava.setCompany( queries.getString("I01_EMPRES").trim() );
            queryJava.setFilial( queries.getString("I01_FILIAL").trim() );
            queryJava.setFilant( queries.getString("I01_FILANT").trim() );
            queryJava.setDecryptType( queries.getString("I01_CRYPT").trim() );
            queryJava.setType( queries.getString("I01_TYPE").trim() );
            
            // For example, entity "X", company "01" and an empty filial give "X.01.sql" in mode 0
            // and "X.01" in other modes.
            queryJava.setName( queryJava.getEntity() + "." + 
                               queryJava.getCompany() + 
                               queryJava.getFilial() + 
                               ( DataInterface.getMode() == 0 ? 
                                 FILE_EXTENSION.trim() : "" ) );
            // "M" selects the monthly mode and its subfolder; any other value, including an empty
            // one, gives "completa".
            queryJava.setExecutionMode( queries.getString("I01_TPEXTR").trim().equals( "M" )? MEN_DIR : "completa" );
            queryJava.setCanDecrypt( true );
            queryJava.setId( 0 );
            queryJava.setScheduleId( 0 );
            
            Logging.writeToLog( 5, CNST_MESSAGES.get("I01_EXPORT_DECRYPT") );

            // A driver class whose upper-cased name contains "POSTGRE" reads the column as plain
            // bytes; other drivers read a Blob, whose getBytes position starts at 1 and whose
            // length is cast to int. Both paths decode with the platform default charset.
            if(DataInterface.data.database.getDriverClass().toUpperCase().contains("POSTGRE")) {
                byte[] queryBytes = queries.getBytes( "I01_QUERY" );
                queryString = new String(queryBytes);
            }
            else {
                Blob queryBlob = queries.getBlob("I01_QUERY");
                queryString = new String(queryBlob.getBytes(1, (int) queryBlob.length() ));
            }

            // The value of I01_CRYPT, trimmed, selects the decryption type.
            queryString = Decrypt.decrypt( queryString.trim(), queryJava.getDecryptType() );

            Logging.writeToLog( 5, CNST_MESSAGES.get("I01_EXPORT_DECRYPT_OK") );

            // Only for PostgreSQL with the ISO flag set: the text is encoded as UTF-8 and those
            // bytes are read back as ISO-8859-1, so "é" (bytes C3 A9) becomes the two characters
            // "Ã©".
            if( DataInterface.getEncodingQueryIso( ) && DataInterface.data.database.getDriverClass().toUpperCase().contains("POSTGRE") ) {

                Logging.writeToLog( 5, CNST_MESSAGES.get("I01_EXPORT_CONVERT") );

                queryJava.setQuery( new String(queryString.getBytes("UTF-8"),"ISO-8859-1") );

                Logging.writeToLog( 5, CNST_MESSAGES.get("I01_EXPORT_CONVERT_OK") );

            }
            else {
                queryJava.setQuery( queryString );
            }

            /* Write each query not yet exported into an SQL file */
            if( DataInterface.getMode() == 0 ) {

                String folder = DataInterface.data.schedule.getQueryFolder();
                String directory;
                boolean hasDirectory = FileUtil.existsDirectory(folder, true);
                boolean fileExists;

                // A type of "D" in any case goes to dim and every other type to fact; for example
                // type "F" in monthly mode goes to folder/fact/mensal.
                if(queryJava.getType().toUpperCase().equals("D")) {
                  directory = folder + "/" + DIM_DIR;
                  fileExists = new File(directory, queryJava.getName()).exists();
                } else {
                  directory = folder + "/" + FACT_DIR;
                  fileExists = new File(directory, queryJava.getName()).exists();
                  // Monthly fact queries go to the "mensal" subfolder of the fact directory, so
                  // the existence check is repeated against that path.
                  if(queryJava.getExecutionMode().equals(MEN_DIR)) {
                        directory += "/" + MEN_DIR;
                        if(hasDirectory) hasDirectory = FileUtil.existsDirectory(directory, true);
                        fileExists = new File(directory, queryJava.getName()).exists();
                   }

                }

                // A row whose target file is already on disk is neither written nor collected, so
                // a rerun leaves existing query files as they are.
                if(!fileExists) {
                  // Fact queries shared between branches are collected instead of written directly
                  if(queryJava.getType().equalsIgnoreCase("F") && queryJava.getFilial().isEmpty() && !queryJava.getFilant().isEmpty()){
                    fillSharedFacts(queryJava.getCompany(), queryJava.getEntity(), queryJava.getQuery(), directory, queryJava.getName(), queryJava.getExecutionMode());
                    continue;
                  }

                  Logging.writeToLog( 2, (CNST_MESSAGES.get("WRITE_QUERY") + queryJava.getName())  );
                  // Append mode adds to any partial file left over.
                  try (Writer writer = new FileWriter ( new File(directory, queryJava.getName()), true )) {

                      writer.write(queryJava.getQuery());

                      Logging.writeToLog( 2, (CNST_MESSAGES.get("WRITE_QUERY_OK") + queryJava.getQuery() )  );

                      writer.flush();
                  }
                  catch( Exception e ) {
                      // A failed write is only logged, and the loop goes on with the next row, so
                      // one bad file does not stop the export.
                      Logging.writeToLog( 2, (CNST_MESSAGES.get("WRITE_QUERY_ERROR") + queryJava.getQuery() ), e );
                  }
                }
            }
            else {
                // Outside mode 0 no files are touched; each row's getQueryAngular result is
                // serialised by Gson and passed to Logging.transferObject.
                Logging.writeToLog( 5, CNST_MESSAGES.get("I01_EXPORT_QUERY") + queryJava.getName() );
                Logging.transferObject( gson.toJson( queryJava.getQueryAngular() ) );
            }
        }

        // Fact queries shared between branches were collected above and are written now
        if( DataInterface.getMode() == 0 ) {
            // Only mode 0 puts entries in sharedFacts, so no other mode has anything to flush.
            flushExportMapWriter();
        }

        Logging.writeToLog( 2, CNST_MESSAGES.get("I01_EXPORT_OK"), null );

    }

    /**
     * Does nothing unless both paths are non-null, at least one is non-empty, and the zip path
     * ends in ".ZIP" in any case; each .TXT or .SQL entry is joined into one line, decrypted as
     * "RC4" and written under the query folder at the entry's relative path.
     */
    protected void exportQueriesFromZip() throws Exception{
        String line = "", query = "";

        String zip = DataInterface.data.schedule.getZipFolder();
        String folder = DataInterface.data.schedule.getQueryFolder();
        ZipFile zipFile = null;
        BufferedReader reader = null;

        if(zip != null && folder != null && ((!zip.isEmpty()) || (!folder.isEmpty())) && (zip.toUpperCase().endsWith(".ZIP"))){

            try {
                zipFile = new ZipFile(zip);
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                new File( folder ).mkdirs();

                while( zipEntries.hasMoreElements( ) ) {
                    ZipEntry zipEntry = zipEntries.nextElement();

                    if( zipEntry.getName().toUpperCase().endsWith(".TXT") || zipEntry.getName().toUpperCase().endsWith(".SQL")) {

                        // Entries whose resolved path falls outside the query folder are logged
                        // and skipped before anything is read or written.
                        if( !isInsideFolder( folder, zipEntry.getName() ) ) {
                            LOG.error("Entrada ignorada: " + zipEntry.getName());
                            continue;
                        }

                        query = "";
                        line = "";

                        reader = new BufferedReader( new InputStreamReader( zipFile.getInputStream( zipEntry ) ) );
                        while( ( line = reader.readLine() ) != null ) {
                            // Line breaks become single spaces, so the lines "SELECT *" and "FROM
                            // T" give "SELECT * FROM T ", and the trailing space is trimmed before
                            // decryption.
                            query += line + " ";
                        }

						// The target directory is built with the system's separator, so the separators in
						// the entry name are rewritten to match before the last segment is cut off.
						String dir = ( folder + File.separator + zipEntry.getName().replace("/",File.separator)  );

						// Keeps everything before the last separator, so folder "q" with entry
						// "fact/a.sql" on a "/" system gives "q/fact/a.sql" and then "q/fact".
						dir = dir.substring(0,dir.lastIndexOf( File.separator ));

						if( !FileUtil.existsDirectory( dir ) ) {
                            new File( dir ).mkdirs( );

                        }

            			// Unlike the I01 export, this writer truncates, so an existing file of the
            			// same name is replaced.
            			try (BufferedWriter fileQuery = new BufferedWriter(new FileWriter(new File(folder, zipEntry.getName())))) {

            				query = Decrypt.decrypt(query.trim(), "RC4");

            				fileQuery.write(query.trim());
            			}

                        reader.close();
                    }
                }
                zipFile.close();

            } catch (IOException e) {
				// Only IOException is logged here before being rethrown; other exceptions pass up
				// without a log entry, and the finally block still closes the zip.
				LOG.error(e.getMessage());
				throw e;

            } finally {
				if(zipFile != null) {
					zipFile.close();

				}
            }
        }
    }

    /**
     * Resolves the base folder (or "." when empty) and the entry, with backslashes turned into
     * "/", to canonical paths and accepts the entry only if its path starts with the base path
     * plus a separator; for example, base "/data/q" with entry "..\\x.sql" resolves to
     * "/data/x.sql" and is rejected, and an entry resolving to the base itself also fails.
     */
    private static boolean isInsideFolder(String folder, String entryName) throws IOException {
        File base = new File(folder.isEmpty() ? "." : folder).getCanonicalFile();
        String target = new File(base, entryName.replace("\\", "/")).getCanonicalPath();
        return target.startsWith(base.getPath() + File.separator);
    }

    /**
     * Writes each collected fact to its target file in append mode, after the loop in
     * exportQueriesFromI01 has finished.
     */
    private void flushExportMapWriter() throws Exception, IOException{
        Set<String> keys = null;
        String query = null;
        keys = sharedFacts.keySet();
        String [] keyParts = new String[3];

        for (String key : keys) {
            // The key splits into [entity + company, directory, file name]; for example
            // "X01-_-q/fact-_-X.01.sql" gives "X01", "q/fact" and "X.01.sql".
            keyParts = key.split("-_-");
            // The path is directory and file name, as single queries are written; append mode
            // adds to any file already on disk.
            Writer writer = new FileWriter(new File(keyParts[1], keyParts[2]), true);
            query = sharedFacts.get(key).getQuery();
            writer.write(query);
			writer.flush();
            writer.close();
        }
    }

    /**
     * The first row for a key stores a new Entity built from company, entity, query and execution
     * mode, and later rows for the same key are merged into it through makeUnion. Because an empty
     * filial leaves the file name as entity.company, branch rows of one company share a key.
     */
    private void fillSharedFacts(String company, String entity, String query, String directory, String fileName, String tpextr) {
      Entity fact = null;
      String saveFile = "-_-"+ directory + "-_-" + fileName;

      if(sharedFacts.containsKey(entity + company + saveFile )) {
        fact = sharedFacts.get(entity + company + saveFile);
        fact.makeUnion(query);
        sharedFacts.put(entity + company + saveFile, fact);

      } else {
        fact = new Entity(company, entity, query, tpextr);
        sharedFacts.put(entity + company + saveFile, fact);
      }
    }
}
