package com.lorredex.agent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Base of the collectors: gathers the files of a directory that match a wildcard, each under its
 * own name.
 */
public abstract class AbstractFileCollector implements Collector {

	/** Entry name → local file */
	protected Map<String, File> inputFilesMap = new HashMap<String, File>();

	/**
	 * add(File, String) does the listing and matching; this overload only turns the path into a
	 * File.
	 */
	@Override
	public void add(String directory, String wildcard) throws IOException {
		add(new File(directory), wildcard);
	}

	@Override
	public void add(File directory, String wildcard) throws IOException {
		// listFiles returns null when the path is not a readable directory, and the exception
		// carries only the absolute path.
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException(directory.getAbsolutePath());
		}
		for (File file : files) {
			if (file.isFile() && FilenameUtils.wildcardMatch(file.getName(), wildcard)) {
				// Subfolders are skipped, and a same-named file from a later add replaces the
				// earlier entry.
				inputFilesMap.put(file.getName(), file);
			}
		}
	}
}
