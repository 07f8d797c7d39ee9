/*
 * Checks how Main.loadProperties merges a properties file with command-line options, and how
 * Configuration.fromProperties reports URLs that have no protocol.
 */
package com.lorredex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main.loadProperties and Configuration: the command line over the file, parameters, URL errors.
 */
class LoadPropertiesTest {

	@Test
	void commandLineWinsOverFile(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("agent.properties"), String.join("\n",
				"jdbc.url=jdbc:h2:mem:arquivo", "jdbc.username=arquivo", "jdbc.driver_path=/arquivo.jar",
				"sql.param.MINIMO=15", "gdc.etl.param.MODO=COMPLETO", ""));

		// The file path comes first and the options after it. jdbc.url and jdbc.driver_path are
		// replaced by the values given on the command line, while jdbc.username, which is not on
		// the command line, keeps its value from the file.
		Configuration config = Main.loadProperties(new String[] { file.toString(), "--jdbc-url", "jdbc:h2:mem:linha", "--jdbc-driver-path", "/linha.jar" });

		assertEquals("jdbc:h2:mem:linha", config.getJdbcUrl());
		assertEquals("/linha.jar", config.getJdbcDriverPath());
		assertEquals("arquivo", config.getJdbcUsername());
		// Keys starting with sql.param. or gdc.etl.param. become maps without that prefix, so
		// sql.param.MINIMO=15 gives MINIMO mapped to 15; an unset gdc.upload_url reads back as
		// null.
		assertEquals(Map.of("MINIMO", "15"), config.getParams());
		assertEquals(Map.of("MODO", "COMPLETO"), config.getGdcEtlParams());
		assertNull(config.getGdcUploadUrl());
	}

	@Test
	void everyUrlErrorIsReportedUnderItsKey() {
		Properties props = new Properties();
		props.setProperty("gdc.upload_url", "sem-protocolo/uploads/");
		props.setProperty("gdc.etl.process_url", "tambem sem protocolo");

		// Both bad URLs must show up in one exception, so validation keeps going after the first
		// error.
		InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
				() -> Configuration.fromProperties(props, null, Boolean.FALSE, null, null));

		assertEquals(java.util.Set.of("gdc.upload_url", "gdc.etl.process_url"), e.getErrors().keySet());
	}
}
