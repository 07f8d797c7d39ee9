package com.lorredex.agent;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that run against one stand-in, started before them and stopped after.
 */
abstract class WithStandIn {

	/**
	 * Static: one data folder and one server for all tests of a subclass. Files written by one
	 * test remain visible to the next.
	 */
	@TempDir
	static Path data;
	static StandInProcess standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandInProcess(data);
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}
}
