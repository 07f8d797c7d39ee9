/*
 * Runs the agent's default main class with one argument, the path of a buffer file holding
 * RC4-encrypted configuration JSON, against an H2 database and the server behind WithStandIn. It
 * then checks the exit status, the printed output and the files that server stores under data. The
 * cases are a full run that exports a query and uploads its archive, a run with an ETL process but
 * no queries, and a buffer that decrypts to text that is not JSON.
 */
package com.lorredex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent run from an encrypted configuration buffer, against H2 and the stand-in.
 */
class MainBufferIT extends WithStandIn {

	@Test
	void bufferRunUploadsQueryCsv(@TempDir Path dir) throws Exception {
		// Two rows; only the one with VALOR 20 passes the filter VALOR > 15 set further down.
		StandInProcess.database(dir, "CREATE TABLE VENDAS (ID INT, VALOR INT)", "INSERT INTO VENDAS VALUES (1, 10), (2, 20)");
		// The workspace object gives the server address, account, project P2, upload URL, process
		// and graph. The schedule gives the SQL parameter MINIMO and an archive named buffer with
		// extension .tar.gz, and the single query takes MINIMO through its <<MINIMO>> placeholder.
		String json = "{\"workspace\":{\"name\":\"Demo\",\"GDEnvironment\":\"localhost:" + standIn.port + "\","
				+ "\"GDUsername\":\"" + StandInProcess.USER + "\",\"GDPassword\":\"" + StandInProcess.PASSWORD + "\","
				+ "\"GDWorkspaceId\":\"P2\",\"GDWorkspaceUploadURL\":\"" + standIn.url("/gdc/uploads/project-uploads/P2/today/") + "\","
				+ "\"GDProcessId\":\"PROC2\",\"GDProcessGraph\":\"agent/main.grf\"},"
				+ "\"database\":{\"driverClass\":\"org.h2.Driver\",\"driverPath\":\"" + StandInProcess.H2_JAR.replace("\\", "/") + "\","
				+ "\"connectionString\":\"jdbc:h2:" + dir.resolve("db").toString().replace("\\", "/") + "\",\"username\":\"sa\",\"password\":\"pw\"},"
				+ "\"schedule\":{\"SQLParameters\":[{\"name\":\"MINIMO\",\"value\":\"15\",\"sql\":true}],\"ETLParameters\":[],"
				+ "\"GDZipFilename\":\"buffer\",\"GDZipExtension\":\".tar.gz\"},"
				+ "\"queries\":[{\"id\":1,\"scheduleId\":1,\"name\":\"vendas\",\"query\":\"SELECT ID AS \\\"ID\\\" FROM VENDAS WHERE VALOR > <<MINIMO>>\","
				+ "\"executionMode\":\"completa\",\"canDecrypt\":true}]}";
		Path buffer = Files.writeString(dir.resolve("buffer.txt"), StandInProcess.encrypt(dir, json) + "\n");

		StandInProcess.Result result = standIn.run(dir, null, buffer.toString());

		assertEquals(0, result.status, result.toString());
		// The run must delete the buffer file after reading it.
		assertFalse(Files.exists(buffer));
		assertTrue(result.output.contains("<buffer>{\"timestamp\""), result.output);
		// every line of the buffer is JSON, also where the query text holds quotes
		java.util.regex.Matcher line = java.util.regex.Pattern.compile("<buffer>(\\{.*\\})</buffer>").matcher(result.output);
		// parseString throws on the first tagged line that is not valid JSON, which fails the
		// test.
		while (line.find()) {
			com.google.gson.JsonParser.parseString(line.group(1));
		}
		assertTrue(result.output.contains("Status: OK"), result.output);
		Path archive = data.resolve("uploads/project-uploads/P2/today/buffer.tar.gz");
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(archive)))) {
			assertEquals("vendas.csv", tar.getNextEntry().getName());
			// Only row 2 passes VALOR > 15, and the CSV puts quotes around both the header and the
			// value.
			assertEquals("\"ID\"\n\"2\"\n", new String(tar.readAllBytes(), StandardCharsets.UTF_8));
			assertNull(tar.getNextEntry());
		}
	}

	@Test
	void etlWithoutUploadIsGivenTheArchiveName(@TempDir Path dir) throws Exception {
		// There are no queries and no database, so the run must skip the upload and still start
		// the ETL process.
		String json = "{\"workspace\":{\"GDEnvironment\":\"localhost:" + standIn.port + "\",\"GDUsername\":\"" + StandInProcess.USER + "\","
				+ "\"GDPassword\":\"" + StandInProcess.PASSWORD + "\",\"GDWorkspaceId\":\"P3\","
				+ "\"GDWorkspaceUploadURL\":\"" + standIn.url("/gdc/uploads/project-uploads/P3/today/") + "\","
				+ "\"GDProcessId\":\"PROC3\",\"GDProcessGraph\":\"agent/main.grf\"},"
				+ "\"schedule\":{\"SQLParameters\":[],\"ETLParameters\":[],\"GDZipFilename\":\"so_etl\",\"GDZipExtension\":\".zip\"}}";
		Path buffer = Files.writeString(dir.resolve("buffer.txt"), StandInProcess.encrypt(dir, json) + "\n");

		StandInProcess.Result result = standIn.run(dir, null, buffer.toString());

		assertEquals(0, result.status, result.toString());
		assertFalse(result.output.contains("Início do upload"), result.output);
		java.util.regex.Matcher execution = java.util.regex.Pattern.compile("executions/(\\d+)/log").matcher(result.output);
		assertTrue(execution.find(), result.output);
		// The execution log read from data must show gdc_agent_zip set to GDZipFilename plus
		// GDZipExtension, here so_etl with .zip.
		assertTrue(Files.readString(data.resolve("executions/" + execution.group(1) + ".log")).contains("param: gdc_agent_zip=so_etl.zip"));
	}

	@Test
	void bufferThatIsNotJsonEndsWithoutUpload(@TempDir Path dir) throws Exception {
		Path buffer = Files.writeString(dir.resolve("buffer.txt"), StandInProcess.encrypt(dir, "não é json") + "\n");

		StandInProcess.Result result = standIn.run(dir, null, buffer.toString());

		assertEquals(1, result.status, result.toString());
		// The text decrypts but is not JSON, so the run ends with status 1 and the configuration
		// failure message, before any upload starts.
		assertTrue(result.output.contains("Falha na configuração do Agent."), result.output);
		assertFalse(result.output.contains("Início do upload"), result.output);
	}
}
