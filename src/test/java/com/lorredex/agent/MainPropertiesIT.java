/*
 * Runs the agent from agent.properties, built from the base properties of WithStandIn plus project
 * settings, against an H2 sales table, query files and local CSV files. It checks the uploaded
 * zip, the log of the ETL execution, the Mingle events and the exit status. Other cases replace
 * the query folder with the I01 table, remove the ETL URL, remove jdbc.username, or give a wrong
 * platform password. Uploaded archives are looked up by file name anywhere under data/uploads.
 */
package com.lorredex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent run from a properties file, against H2 and the stand-in.
 */
class MainPropertiesIT extends WithStandIn {

	/**
	 * Three sales in January and February. scripts/ajusta.sql adds 1 to the VALOR of row 1,
	 * vendas.sql keeps VALOR > MINIMO, and the file under mensal counts rows between START_DATE
	 * and FINAL_DATE.
	 */
	Path project(Path dir) throws Exception {
		StandInProcess.database(dir, "CREATE TABLE VENDAS (ID INT, VALOR INT, DT DATE)",
				"INSERT INTO VENDAS VALUES (1, 10, DATE '2024-01-10'), (2, 20, DATE '2024-02-20'), (3, 30, DATE '2024-02-25')");
		Files.createDirectories(dir.resolve("queries/mensal"));
		Files.createDirectories(dir.resolve("queries/scripts"));
		Files.writeString(dir.resolve("queries/scripts/ajusta.sql"), "UPDATE VENDAS SET VALOR = VALOR + 1 WHERE ID = 1");
		Files.writeString(dir.resolve("queries/vendas.sql"), "SELECT ID, VALOR FROM VENDAS WHERE VALOR > <<MINIMO>> ORDER BY ID");
		Files.writeString(dir.resolve("queries/mensal/meses.sql"), "SELECT <<START_DATE>> AS INICIO, COUNT(*) AS N FROM VENDAS WHERE DT BETWEEN <<START_DATE>> AND <<FINAL_DATE>>");
		Files.createDirectories(dir.resolve("local"));
		Files.writeString(dir.resolve("local/extra.csv"), "a,b\n");
		Files.writeString(dir.resolve("local/fora.txt"), "não vai\n");
		// ${yyyy} in the archive name becomes the current year and gdc.sufix adds .zip;
		// filesystem.input_dir with *.csv brings in extra.csv but not fora.txt.
		return Files.writeString(dir.resolve("agent.properties"), standIn.properties(dir) + String.join("\n",
				"gdc.upload_archive=extracao_${yyyy}",
				"gdc.sufix=.zip",
				"gdc.etl.param.MODO=COMPLETO",
				"gdc.query_folder=queries",
				"gdc.script_folder=scripts",
				"sql.param.MINIMO=10",
				"sql.param.START_DATE='2024-01-20'",
				"sql.param.FINAL_DATE='2024-02-10'",
				"sql.param.DATE_MASK=",
				"filesystem.input_dir=local",
				"filesystem.wildcard=*.csv", ""));
	}

	static Map<String, String> zipEntries(Path zip) throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	/**
	 * Walks all of data/uploads and returns null when no file has that name.
	 */
	static Path uploaded(String name) throws IOException {
		try (Stream<Path> files = Files.walk(data.resolve("uploads"))) {
			return files.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElse(null);
		}
	}

	@Test
	void runUploadsArchiveAndRunsEtl(@TempDir Path dir) throws Exception {
		project(dir);

		StandInProcess.Result result = standIn.run(dir, null, "agent.properties", "--jdbc-password", "pw", "--gdc-password", StandInProcess.PASSWORD);

		assertEquals(0, result.status, result.toString());
		String archive = "extracao_" + java.time.Year.now() + ".zip";
		Map<String, String> entries = zipEntries(uploaded(archive));
		// Each entry is the query file name plus .csv. vendas keeps all three rows because the
		// script raised row 1 from 10 to 11, above MINIMO 10, so the script runs before the
		// queries. The mensal query runs once for each month the range touches: January counts the
		// sale on the 10th and February those on the 20th and 25th, each row starting on the first
		// of its month, so the dates 2024-01-20 and 2024-02-10 only choose which months run.
		assertEquals(Map.of(
				"vendas.sql.csv", "\"ID\",\"VALOR\"\n\"1\",\"11\"\n\"2\",\"20\"\n\"3\",\"30\"\n",
				"meses.sql.csv", "\"INICIO\",\"N\"\n\"2024-01-01\",\"1\"\n\"2024-02-01\",\"2\"\n",
				"extra.csv", "a,b\n"), entries);
		assertTrue(result.output.contains("Status: OK"), result.output);
		java.util.regex.Matcher execution = java.util.regex.Pattern.compile("executions/(\\d+)/log").matcher(result.output);
		assertTrue(execution.find(), result.output);
		String log = Files.readString(data.resolve("executions/" + execution.group(1) + ".log"));
		// The execution log must show the archive name passed as gdc_agent_zip and the value of
		// gdc.etl.param.MODO passed as MODO.
		assertTrue(log.contains("param: gdc_agent_zip=" + archive) && log.contains("param: MODO=COMPLETO") && log.contains("status: OK"), log);
		String events = Files.readString(data.resolve("mingle.log"));
		for (String type : new String[] { "START_EXTRACTION", "QUERY", "RUNNING", "FINISH_EXTRACTION" }) {
			assertTrue(events.contains("\"type\":\"" + type + "\""), events);
		}
		// the privilege check refused the stand-in's token, so query texts stay out of the log
		assertFalse(result.output.contains("FROM VENDAS"), result.output);
	}

	@Test
	void processTableIsTheSourceWithoutQueryFiles(@TempDir Path dir) throws Exception {
		Path properties = project(dir);
		StandInProcess.database(dir, "CREATE TABLE I01 (I01_ENTITY VARCHAR(20), I01_TYPE CHAR(1), I01_EMPRES VARCHAR(4), I01_QUERY BLOB,"
				+ " I01_CRYPT VARCHAR(5), I01_FILANT VARCHAR(4), I01_FILIAL VARCHAR(4), I01_TPEXTR CHAR(1))",
				"INSERT INTO I01 VALUES ('SA1', 'D', '01', X'" + JdbcExportIT.hex("SELECT ID FROM VENDAS") + "', ' ', ' ', '01', 'C')",
				"INSERT INTO I01 VALUES ('SE1', 'F', '01', X'" + JdbcExportIT.hex("SELECT COUNT(*) AS N FROM VENDAS WHERE DT BETWEEN <<START_DATE>> AND <<FINAL_DATE>>")
						+ "', ' ', ' ', '02', 'M')");
		// Pointing gdc.query_folder at vazia, a folder that was never created, leaves the I01
		// table as the only query source; the archive is renamed tabela.
		Files.writeString(properties, Files.readString(properties).replace("extracao_${yyyy}", "tabela").replace("=queries", "=vazia"));

		StandInProcess.Result result = standIn.run(dir, null, "agent.properties", "--jdbc-password", "pw", "--gdc-password", StandInProcess.PASSWORD);

		assertEquals(0, result.status, result.toString());
		// Entries are named entity.company.csv: SA1.01 holds all three IDs, and SE1, of type M,
		// counts per month, 1 for January and 2 for February.
		assertEquals(Map.of("SA1.01.csv", "\"ID\"\n\"1\"\n\"2\"\n\"3\"\n", "SE1.01.csv", "\"N\"\n\"1\"\n\"2\"\n", "extra.csv", "a,b\n"),
				zipEntries(uploaded("tabela.zip")));
	}

	@Test
	void withoutEtlUrlOnlyUploads(@TempDir Path dir) throws Exception {
		Path properties = project(dir);
		// Without the gdc.etl.process_url line, the run uploads an archive holding only extra.csv
		// and reports that the ETL did not run.
		Files.writeString(properties, Files.readString(properties).replace("extracao_${yyyy}", "sem_etl").replace("=queries", "=vazia")
				.replace("gdc.etl.process_url=" + standIn.url("/gdc/projects/P1/dataload/processes/PROC1/") + "\n", ""));

		StandInProcess.Result result = standIn.run(dir, null, "agent.properties", "--jdbc-password", "pw", "--gdc-password", StandInProcess.PASSWORD);

		assertEquals(0, result.status, result.toString());
		assertEquals(Map.of("extra.csv", "a,b\n"), zipEntries(uploaded("sem_etl.zip")));
		assertTrue(result.output.contains("ETL do GoodData não executado."), result.output);
	}

	@Test
	void missingJdbcUsernameEndsWithFieldEmptyMessage(@TempDir Path dir) throws Exception {
		Path properties = project(dir);
		// Without jdbc.username, the run ends with status 1 and a message naming the empty field.
		Files.writeString(properties, Files.readString(properties).replace("jdbc.username=sa\n", ""));

		StandInProcess.Result result = standIn.run(dir, null, "agent.properties", "--jdbc-password", "pw", "--gdc-password", StandInProcess.PASSWORD);

		assertEquals(1, result.status, result.toString());
		assertTrue(result.output.contains("Campo jdbc.username não informado"), result.output);
	}

	@Test
	void refusedLoginEndsBeforeUpload(@TempDir Path dir) throws Exception {
		project(dir);

		// A wrong platform password makes login fail with HTTP 401, and the run stops before the
		// upload starts.
		StandInProcess.Result result = standIn.run(dir, null, "agent.properties", "--jdbc-password", "pw", "--gdc-password", "errada");

		assertEquals(1, result.status, result.toString());
		assertTrue(result.output.contains("HTTP 401"), result.output);
		assertFalse(result.output.contains("Início do upload"), result.output);
	}
}
