package com.lorredex.agent.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * File and directory helpers.
 */
public class FileUtil {

	/**
	 * Appends the extension to the name unless the name already ends with it.
	 */
	public static String getFullName(String name, String extension) {
		// A null name or extension throws NullPointerException. ("a", ".zip") gives "a.zip", and
		// ("a.zip", ".zip") is returned as it is.
		return name.endsWith(extension) ? name : name + extension;
	}

	/**
	 * True when the path exists, as a file or a folder; a null path does not exist.
	 */
	public static boolean existsDirectory(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Like existsDirectory(path), creating the folder first when create is set and it is missing.
	 */
	public static boolean existsDirectory(String path, boolean create) {
		if (create && !existsDirectory(path)) {
			createDirectory(path);
		}
		// Checked again rather than trusting mkdirs, so a failed create returns false.
		return existsDirectory(path);
	}

	public static boolean createDirectory(String path) {
		// mkdirs returns false both on failure and when the folder already exists.
		return new File(path).mkdirs();
	}

	/**
	 * Adds to files the path of every file under folder, in its subfolders too, whose name ends
	 * with "." + extension, skipping the subfolders named exceptFolder.
	 */
	public static void listFile(ArrayList<String> files, String folder, String extension, String exceptFolder) {
		// listFiles returns null for a missing path or a plain file, which ends this branch of the
		// walk.
		File[] entries = folder == null ? null : new File(folder).listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			if (entry.isDirectory()) {
				// Excluded by name at any depth, not by full path.
				if (!entry.getName().equals(exceptFolder)) {
					listFile(files, entry.getPath(), extension, exceptFolder);
				}
			} else if (entry.getName().toLowerCase().endsWith("." + extension)) {
				files.add(entry.getPath());
			}
		}
	}

	/**
	 * The lines of a text file.
	 */
	public static List<String> readFileList(String path) throws IOException {
		return Files.readAllLines(new File(path).toPath());
	}

	/**
	 * Deletes the files and folders in dir whose name starts with prefix and that are older than
	 * days, except those in keep (may be null).
	 */
	public static void deleteFilesOlderThanNdays(int days, String dir, String prefix, Map<File, String> keep) {
		// A null dir throws NullPointerException; a missing dir returns without deleting anything.
		File[] entries = new File(dir).listFiles();
		if (entries == null) {
			return;
		}
		// 24L keeps the product in long arithmetic; 7 days give 604800000 ms. Zero or negative
		// days put the limit at or after now.
		long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		for (File entry : entries) {
			if (entry.getName().startsWith(prefix) && entry.lastModified() <= limit
					&& (keep == null || !keep.containsKey(entry))) {
				// Removes folders with their contents and ignores any failure.
				FileUtils.deleteQuietly(entry);
			}
		}
	}
}
