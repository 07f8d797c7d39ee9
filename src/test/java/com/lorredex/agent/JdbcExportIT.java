/*
 * Runs the JdbcExport main class through StandInProcess against an H2 database that holds an I01
 * table of entity queries, and checks its exit status and output. Given one encrypted buffer file,
 * the run prints each query as JSON, decrypted when I01_CRYPT is RC4. Given a properties file and
 * passwords instead, it ends with status 1 before any query file is written.
 */
package com.lorredex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JdbcExport of the I01 query table, from H2.
 */
class JdbcExportIT extends WithStandIn {

	/**
	 * Inserts two rows: SA1 of company 01, branch 01 and extraction type C, holding the encrypted
	 * text and the RC4 mark; and SE1, branch 02 and type M, holding plain text with a blank crypt
	 * field. The BLOB values are written as hex literals X'…'.
	 */
	static void i01(Path dir, String encrypted) throws Exception {
		StandInProcess.database(dir,
				"CREATE TABLE I01 (I01_ENTITY VARCHAR(20), I01_TYPE CHAR(1), I01_EMPRES VARCHAR(4), I01_QUERY BLOB, I01_CRYPT VARCHAR(5),"
						+ " I01_FILANT VARCHAR(4), I01_FILIAL VARCHAR(4), I01_TPEXTR CHAR(1))",
				"INSERT INTO I01 VALUES ('SA1', 'D', '01', X'" + hex(encrypted) + "', 'RC4', ' ', '01', 'C')",
				"INSERT INTO I01 VALUES ('SE1', 'F', '01', X'" + hex("SELECT VALOR FROM SE1") + "', ' ', ' ', '02', 'M')");
	}

	static String hex(String text) {
		return java.util.HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void bufferModePrintsEachDecryptedQuery(@TempDir Path dir) throws Exception {
		// The buffer's JSON holds only the database object, with the H2 jar, the database file in
		// the test folder and the sa account.
		i01(dir, StandInProcess.encrypt(dir, "SELECT ID FROM SA1"));
		String json = "{\"database\":{\"driverClass\":\"org.h2.Driver\",\"driverPath\":\"" + StandInProcess.H2_JAR.replace("\\", "/") + "\","
				+ "\"connectionString\":\"jdbc:h2:" + dir.resolve("db").toString().replace("\\", "/") + "\",\"username\":\"sa\",\"password\":\"pw\"}}";
		Path buffer = Files.writeString(dir.resolve("buffer.txt"), StandInProcess.encrypt(dir, json));

		StandInProcess.Result result = StandInProcess.runCommand(List.of(), dir, "com.lorredex.agent.jdbc.JdbcExport", buffer.toString());

		assertEquals(0, result.status, result.toString());
		// Each name joins entity, company and branch, so SA1 with 01 and 01 gives SA1.0101, and
		// the types C and M show up as completa and mensal.
		assertTrue(result.output.contains("\"message_json\":{\"id\":0,\"scheduleId\":0,\"name\":\"SA1.0101\",\"query\":\"SELECT ID FROM SA1\","
				+ "\"executionMode\":\"completa\",\"canDecrypt\":true}"), result.output);
		assertTrue(result.output.contains("\"message_json\":{\"id\":0,\"scheduleId\":0,\"name\":\"SE1.0102\",\"query\":\"SELECT VALOR FROM SE1\","
				+ "\"executionMode\":\"mensal\",\"canDecrypt\":true}"), result.output);
	}

	@Test
	void propertiesModeStopsAtPrivilegeCheck(@TempDir Path dir) throws Exception {
		i01(dir, StandInProcess.encrypt(dir, "SELECT ID FROM SA1"));
		Files.writeString(dir.resolve("agent.properties"), standIn.properties(dir) + "gdc.query_folder=queries\n");

		StandInProcess.Result result = standIn.run(dir, "com.lorredex.agent.jdbc.JdbcExport", "agent.properties",
				"--jdbc-password", "pw", "--gdc-password", StandInProcess.PASSWORD);

		assertEquals(1, result.status, result.toString());
		assertTrue(result.output.contains("Falha na exportação de queries."), result.output);
		// The query folder named in the properties must not exist after the run, which shows that
		// the run stopped before exporting anything.
		assertTrue(!Files.exists(dir.resolve("queries")), "nothing exported");
	}
}
