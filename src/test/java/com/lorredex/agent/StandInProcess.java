package com.lorredex.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in from stubs/ as the README does, and runs the agent's commands from the
 * built jar in their own JVM.
 */
class StandInProcess {

	static final String USER = "agente@exemplo";
	static final String PASSWORD = "s3nh@:x";
	/**
	 * The child JVMs use the same Java installation as the tests.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Relative to the working directory, so the tests need the project root as their directory and
	 * a built jar.
	 */
	static final String JAR = Path.of("target", "agent.jar").toAbsolutePath().toString();
	static final String H2_JAR = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

	final Path data;
	final int port;
	final Process process;

	StandInProcess(Path data) throws Exception {
		this.data = data;
		// Binding port 0 makes the system pick a free port. The socket is closed so the server can
		// bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder(JAVA, "stubs/GdcStandIn.java", String.valueOf(port), data.toString(), USER, PASSWORD)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the server prints its first line. Its ready message contains "pronto";
		// anything else, or end of output, means it did not start.
		String line = out.readLine();
		if (line == null || !line.contains("pronto")) {
			throw new IllegalStateException("stand-in: " + line);
		}
	}

	String url(String path) {
		return "https://localhost:" + port + path;
	}

	/** Runs a command of the agent in dir, trusting this stand-in; returns its exit status and output. */
	Result run(Path dir, String mainClass, String... args) throws Exception {
		return runCommand(List.of("-Djavax.net.ssl.trustStore=" + data.resolve("truststore.p12"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-Dmingle.url=" + url("/mingle")), dir, mainClass, args);
	}

	/** Runs a command of the agent in dir (mainClass null: the jar's own); returns its exit status and output. */
	static Result runCommand(List<String> jvmArgs, Path dir, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA));
		command.addAll(jvmArgs);
		if (mainClass == null) {
			command.addAll(List.of("-jar", JAR));
		} else {
			command.addAll(List.of("-cp", JAR, mainClass));
		}
		command.addAll(Arrays.asList(args));
		Process agent = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read to its end before waiting, so the child never blocks on a full pipe. The
		// 120-second wait only starts after that.
		String output = new String(agent.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!agent.waitFor(120, TimeUnit.SECONDS)) {
			agent.destroyForcibly();
		}
		return new Result(agent.exitValue(), output);
	}

	/** The properties file of a run against this stand-in and the H2 database in dir. */
	String properties(Path dir) {
		return String.join("\n",
				"jdbc.driver=org.h2.Driver",
				"jdbc.driver_path=" + H2_JAR.replace("\\", "/"),
				"jdbc.url=jdbc:h2:" + dir.resolve("db").toString().replace("\\", "/"),
				"jdbc.username=sa",
				"gdc.username=" + USER,
				"gdc.upload_url=" + url("/gdc/uploads/project-uploads/P1/today/"),
				"gdc.etl.process_url=" + url("/gdc/projects/P1/dataload/processes/PROC1/"),
				"gdc.etl.graph=agent/main.grf",
				"") ;
	}

	/** Creates the H2 database in dir with the given statements. */
	static void database(Path dir, String... statements) throws Exception {
		// The first connection creates the database with user sa and password pw. Agent runs must
		// pass pw to log in.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + dir.resolve("db"), "sa", "pw");
				Statement stmt = conn.createStatement()) {
			for (String sql : statements) {
				stmt.execute(sql);
			}
		}
	}

	/** Encrypts text as the screen application does, with the stand-in from stubs/. */
	static String encrypt(Path dir, String text) throws Exception {
		Path plain = Files.writeString(Files.createTempFile(dir, "plain", ".txt"), text);
		Path buffer = dir.resolve(plain.getFileName() + ".buf");
		Process writer = new ProcessBuilder(JAVA, "stubs/BufferWriter.java", plain.toString(), buffer.toString()).inheritIO().start();
		if (writer.waitFor() != 0) {
			throw new IOException("BufferWriter");
		}
		// trim drops the newline after the single line of hex digits.
		return Files.readString(buffer).trim();
	}

	void close() {
		process.destroy();
	}

	static class Result {
		final int status;
		final String output;

		Result(int status, String output) {
			this.status = status;
			this.output = output;
		}

		@Override
		public String toString() {
			return "exit " + status + "\n" + output;
		}
	}
}
