/*
 * Compresses the inherited inputFilesMap into one temporary archive and reports that archive under
 * a remote name fixed at construction. collect() creates the temp file, passes it to
 * CollectorUtils.createArchive with the schedule's configured extension, and returns a one-entry
 * map from the archive to that name.
 */
package com.lorredex.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for collecting a set of CSV files into a single temporary archive.
 */
public class ArchiveCollector extends AbstractFileCollector implements Collector {

	/**
	 * Double-brace anonymous HashMap subclass holding log text by key; being Serializable, it
	 * declares its own serialVersionUID.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String> () {
		
		private static final long serialVersionUID = 1L;

	{
		put ("TEMPORARY_FILE", "Início da geração do arquivo temporário. ");
		put ("TEMPORARY_FILE_OK", "Arquivo temporário criado com sucesso: %s");
		put ("TEMPORARY_FILE_ERROR", "Falha na geração do arquivo temporário.");
	}};

	private String mainFile = null;

	@Override
	public String getMainFile() {
		return mainFile;
	}

	public ArchiveCollector(String fileNameTemplate) {
		// Computed once here, so every collect() call reports the same name.
		this.mainFile = Utils.generateRemoteFileName(fileNameTemplate);
	}

	@Override
	public Map<File, String> collect() throws Exception {
		File archive = null;
        try {
            Logging.writeToLog (5,  CNST_MESSAGES.get("TEMPORARY_FILE"));
			archive = File.createTempFile("gdca-", DataInterface.data.schedule.getPrefix());
            // The file is removed when the JVM exits normally, so the archive lasts no longer than
            // the running process.
            archive.deleteOnExit();
            Logging.writeToLog (5, String.format(CNST_MESSAGES.get("TEMPORARY_FILE_OK"), archive.getAbsolutePath()));    
		}
		catch (Exception e) {
            // The failure is logged at level 0 and rethrown, so no archive is attempted.
            Logging.writeToLog (0, CNST_MESSAGES.get("TEMPORARY_FILE_ERROR"), e);
            throw e;
        }
		CollectorUtils.createArchive (inputFilesMap, archive.getAbsolutePath(), DataInterface.data.schedule.getGDZipExtension());
		Map<File, String> result = new HashMap<File, String>();
		result.put (archive, getMainFile());
		return result;
	}

}
