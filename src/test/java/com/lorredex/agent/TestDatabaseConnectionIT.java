/*
 * Runs the agent's database connection check as its own JVM from the built jar against a
 * file-based H2 database, once with the right password and once with a wrong one. The test then
 * checks the exit status and the message the command prints.
 */
package com.lorredex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * util.TestDatabaseConnection against H2; the platform is not configured.
 */
class TestDatabaseConnectionIT {

	StandInProcess.Result testConnection(Path dir, String password) throws Exception {
		// H2 creates the database file on this first connection and gives user sa the password pw,
		// so pw passes below and any other password is refused.
		StandInProcess.database(dir, "CREATE TABLE T (ID INT)");
		// The file has no jdbc.password, so the password reaches the command only through
		// --jdbc-password. Backslashes become slashes because a backslash is an escape character
		// in a properties file.
		Files.writeString(dir.resolve("agent.properties"), String.join("\n",
				"jdbc.driver=org.h2.Driver",
				"jdbc.driver_path=" + StandInProcess.H2_JAR.replace("\\", "/"),
				"jdbc.url=jdbc:h2:" + dir.resolve("db").toString().replace("\\", "/"),
				"jdbc.username=sa", ""));
		return StandInProcess.runCommand(List.of(), dir, "com.lorredex.agent.util.TestDatabaseConnection", "agent.properties", "--jdbc-password", password);
	}

	@Test
	void reachableDatabase(@TempDir Path dir) throws Exception {
		StandInProcess.Result result = testConnection(dir, "pw");

		assertEquals(0, result.status, result.toString());
		assertTrue(result.output.contains("Teste de conexão bem sucedido."), result.output);
	}

	@Test
	void wrongPassword(@TempDir Path dir) throws Exception {
		StandInProcess.Result result = testConnection(dir, "errada");

		assertEquals(1, result.status, result.toString());
		assertTrue(result.output.contains("Falha no login do banco de dados."), result.output);
	}
}
