/*
 * Writes a map of files, keyed by entry name, into one compressed output file whose format is
 * chosen by the extension: zip, gzip-compressed tar, or plain gzip. createArchive dispatches to
 * one writer per format. The zip and tar writers stream each file through copyFileToZip or
 * copyFileToTar, while the gz writer copies its single file directly. Failures are logged and
 * rethrown unchanged, and createArchive logs once more on any exception.
 */
package com.lorredex.agent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

/**
 * Utilities for zip, tar.gz and gz compression
 */
public class CollectorUtils {
	
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String> () {
		
		private static final long serialVersionUID = 1L;

	{
		put ("COMPRESS", "Início da compressão dos arquivos (%s).");
		put ("COMPRESS_OK", "Compressão total bem sucedida.");
		put ("COMPRESS_ERROR", "Falha na compressão dos arquivos.");
		put ("ADD_FILE", "Comprimindo arquivo: %s");
		put ("ADD_FILE_OK", "Ok");
		put ("ERROR_FILE_NOT_FOUND", "Arquivo: %s não encontrado para compressão.");
		put ("ERROR_READ_ACCESS", "Permissão de leitura do arquivo %s não concedida.");
		put ("ERROR_IO", "Falha na geração do arquivo comprimido.");
		put ("ERROR_MULTIPLE_FILES", "Múltiplos arquivos não suportados pela compressão (.gz). Verifique as configurações do Agent e tente novamente.");
	}};

	/**
	 * Creates a compressed file from a map of CSV files, using the format given by the extension
	 *
	 * @param csvFiles CSV files to be compressed, keyed by their entry name in the archive
	 * @param archivePathName path/filename of the archive to be generated
	 * @param extension archive extension (.zip, .tar.gz or .gz)
	 */
	protected static void createArchive (Map<String, File> csvFiles, String archivePathName, String extension) throws Exception {
		try {
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("COMPRESS"), extension));
			// Order matters here because ".tar.gz" also contains ".gz", so it must be tested
			// before the contains check. For example, ".tar.gz" takes the tar branch, while
			// ".csv.gz" or ".gz" falls through to plain gzip.
			if (extension.equals(".zip")) {
				createZipArchive (csvFiles, archivePathName);
			}
			else if (extension.equals(".tar.gz")) {
				createTarArchive (csvFiles, archivePathName);
			}
			else if (extension.contains(".gz")) {
				createGzArchive (csvFiles, archivePathName);
			}
			else {
				// Any other extension, such as ".7z", ends here and is logged as a compression
				// failure by the catch below.
				throw new IllegalArgumentException(extension);
			}
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("COMPRESS_OK"), extension));
    	}
		catch (Exception e) {
			Logging.writeToLog (0, CNST_MESSAGES.get("COMPRESS_ERROR"));
			throw e;
		}
	}
	
	protected static void createZipArchive (Map<String, File> csvFiles, String zipArchivePathName) throws Exception {
		// Try-with-resources closes the stream, which writes the zip's central directory after the
		// last entry.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipArchivePathName)))) {
			for (Map.Entry<String, File> entry : csvFiles.entrySet()) {
        		// Each entry is named by its map key, not by the file name, and putNextEntry
        		// closes the previous entry first.
        		out.putNextEntry(new ZipEntry(entry.getKey()));
        		copyFileToZip (entry.getValue(), out);
            }
		}
	}
	
	protected static void createGzArchive (Map<String, File> csvFiles, String gzArchivePathName) throws Exception {
		// plain gzip holds a single file only
		if (csvFiles.size() > 1) {
			Logging.writeToLog(0, CNST_MESSAGES.get("ERROR_MULTIPLE_FILES"));
			// The thrown Exception carries no message, so the reason appears only in the log.
			throw new Exception();
		}
			
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gzArchivePathName))) {
			// This takes the sole map value. With an empty map, next() throws
			// NoSuchElementException, which none of the catches below handle.
			try (FileInputStream is = new FileInputStream(csvFiles.entrySet().iterator().next().getValue())) {
	    		IOUtils.copy(is, out);
	    	}
			catch (FileNotFoundException e) {
				Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_FILE_NOT_FOUND"), e);
				throw e;
			}
	        catch (SecurityException e) {
	        	Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_READ_ACCESS"), e);
				throw e;
	        }
			catch (IOException e){
				Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_IO"), e);
				throw e;
			}
		}
	}
	
	protected static void createTarArchive (Map<String, File> csvFiles, String tarArchivePathName) throws Exception {
				
		// The tar stream writes through a gzip compressor, so the output is a .tar.gz whatever the
		// path name, and closing out closes the whole chain.
		try (TarOutputStream out = new TarOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tarArchivePathName)))) {
			for (Map.Entry<String, File> entry : csvFiles.entrySet()) {
				// The TarEntry is built from the file itself with the map key as its name, and its
				// header is written before copyFileToTar streams the contents.
				out.putNextEntry(new TarEntry(entry.getValue(), entry.getKey()));
	    		copyFileToTar (entry.getValue(), out);
	        }
		}

	}
	
	protected static void copyFileToZip (File csvFile, ZipOutputStream out) throws IOException {
		// Only the input stream is closed here; out stays open for later entries and is closed by
		// the caller.
		try (InputStream is = new FileInputStream(csvFile))
        {
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("ADD_FILE"), csvFile.getName()));
        	IOUtils.copy(is, out);
			Logging.writeToLog(5, CNST_MESSAGES.get("ADD_FILE_OK"));
        }
		catch (FileNotFoundException e) {
			Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_FILE_NOT_FOUND"), e);
			throw e;
		}
        catch (SecurityException e) {
        	Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_READ_ACCESS"), e);
			throw e;
        }
		catch (IOException e){
			Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_IO"), e);
			throw e;
		}
	}
	
	protected static void copyFileToTar (File csvFile, TarOutputStream out) throws IOException {
		try (InputStream is = new FileInputStream(csvFile))
        {
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("ADD_FILE"), csvFile.getName()));
        	IOUtils.copy(is, out);
			Logging.writeToLog(5, CNST_MESSAGES.get("ADD_FILE_OK"));
        }
		catch (FileNotFoundException e) {
			Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_FILE_NOT_FOUND"), e);
			throw e;
		}
        catch (SecurityException e) {
        	Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_READ_ACCESS"), e);
			throw e;
        }
		catch (IOException e){
			Logging.writeToLog (0, CNST_MESSAGES.get("ERROR_IO"), e);
			throw e;
		}
	}
}
