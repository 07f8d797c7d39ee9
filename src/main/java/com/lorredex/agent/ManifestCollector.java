package com.lorredex.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Collector that uploads each added file as it is, under its own name.
 */
public class ManifestCollector extends AbstractFileCollector implements Collector {

	/**
	 * Null until the constructor runs; any String is kept as given, null included.
	 */
	private String mainFile = null;

	public ManifestCollector(String mainFile) {
		this.mainFile = mainFile;
	}

	@Override
	public String getMainFile() {
		return mainFile;
	}

	@Override
	public Map<File, String> collect() {
		Map<File, String> result = new HashMap<File, String>();
		// Inverts the name-to-file map, so each file is uploaded under its key. If two names point
		// to the same File, only one survives, depending on HashMap iteration order.
		for (Map.Entry<String, File> entry : inputFilesMap.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}
}
