/*
 * Stand-in for the screen application that normally starts the agent with a configuration
 * buffer. It is not that application: it only encrypts a text file (the JSON of the agent's
 * configuration: workspace, database, schedule, queries, scripts, configuration) with RC4 and the
 * agent's key, and writes it as one line of hexadecimal digits, the form util.Decrypt reads.
 *
 * Run:  java stubs/BufferWriter.java config.json buffer.txt
 * then: java -jar target/agent.jar buffer.txt   (the agent deletes the buffer file once read)
 */

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BufferWriter {

	static final byte[] KEY = "lorredex-agent-rc4".getBytes(StandardCharsets.UTF_8);

	public static void main(String[] args) throws Exception {
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "RC4"));
		byte[] encrypted = cipher.doFinal(Files.readString(Path.of(args[0])).getBytes(StandardCharsets.UTF_8));
		Files.writeString(Path.of(args[1]), HexFormat.of().formatHex(encrypted) + "\n");
	}
}
