/*
 * Writes small text files into a JUnit temporary folder, packs them with
 * CollectorUtils.createArchive in the zip, tar.gz and gz formats, and reads each archive back with
 * the JDK zip and gzip streams or with the Commons Compress tar reader. The map keys are the entry
 * names, while the files on disk are all named with a src- prefix, so a passing test shows that
 * the archive takes its names from the keys. The tests compare both the names and the UTF-8
 * content of the entries.
 */
package com.lorredex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archive formats the agent uploads, each read back with another library.
 */
class CollectorUtilsTest {

	/**
	 * JUnit gives each test a new folder here and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Maps each entry name to a file holding "conteúdo de " followed by that name; the TreeMap
	 * keeps the names in sorted order.
	 */
	Map<String, File> files(String... names) throws Exception {
		Map<String, File> files = new TreeMap<>();
		for (String name : names) {
			files.put(name, Files.writeString(dir.resolve("src-" + name), "conteúdo de " + name).toFile());
		}
		return files;
	}

	@Test
	void zipHoldsEveryFileUnderItsEntryName() throws Exception {
		Path archive = dir.resolve("a.zip");
		CollectorUtils.createArchive(files("a.csv", "b.csv"), archive.toString(), ".zip");

		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(archive))) {
			// Stops when getNextEntry returns null and stores the UTF-8 text of each entry under
			// its name.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(Map.of("a.csv", "conteúdo de a.csv", "b.csv", "conteúdo de b.csv"), entries);
	}

	@Test
	void tarGzHoldsEveryFileUnderItsEntryName() throws Exception {
		Path archive = dir.resolve("a.tar.gz");
		CollectorUtils.createArchive(files("a.csv", "b.csv"), archive.toString(), ".tar.gz");

		Map<String, String> entries = new TreeMap<>();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(archive)))) {
			for (TarArchiveEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(Map.of("a.csv", "conteúdo de a.csv", "b.csv", "conteúdo de b.csv"), entries);
	}

	@Test
	void gzHoldsOneFileAndRefusesMore() throws Exception {
		Path archive = dir.resolve("a.gz");
		// A .gz file holds a single stream, so one input is accepted, two inputs must throw, and
		// the refused archive must not be left on disk.
		CollectorUtils.createArchive(files("a.csv"), archive.toString(), ".gz");
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(archive))) {
			assertEquals("conteúdo de a.csv", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		Path refused = dir.resolve("b.gz");
		assertThrows(Exception.class, () -> CollectorUtils.createArchive(files("a.csv", "b.csv"), refused.toString(), ".gz"));
		assertFalse(Files.exists(refused));
	}
}
