/*
 * Stand-in for the two servers the agent talks to and that can't be had here: the analytics
 * platform (REST API: login, project token, ETL graph executions; WebDAV upload area) and the
 * Mingle event service. It is not the real platform: its "graph" only checks that the archive it
 * is given was uploaded and that the hidden USER_PWD_SECURE_DI parameter names the account.
 *
 * Run:  java stubs/GdcStandIn.java PORT DATA_FOLDER USER PASSWORD
 *
 * Its project's authorizationToken is a random one it makes at each start; no argument, file or
 * setting chooses it, so the agent's privilege check always refuses it.
 *
 * It speaks HTTPS on localhost:PORT with a self-signed certificate for localhost that it makes
 * with keytool on first start; the agent trusts it through the JVM's standard properties:
 *   -Djavax.net.ssl.trustStore=DATA_FOLDER/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * Files uploaded under /gdc/uploads/ are kept in DATA_FOLDER/uploads/, graph logs in
 * DATA_FOLDER/executions/, and each event posted to /mingle is a line of DATA_FOLDER/mingle.log.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GdcStandIn {

	static final String STORE_PASSWORD = "changeit";
	static final Pattern EXECUTIONS = Pattern.compile("/gdc/projects/([^/]+)/dataload/processes/([^/]+)/executions");

	final Path data;
	final String user;
	final String password;
	final String projectToken;
	/** login id → SST, SST → login id, TT → login id */
	final Map<String, String> logins = new ConcurrentHashMap<>();
	final Map<String, String> superTokens = new ConcurrentHashMap<>();
	final Map<String, String> tempTokens = new ConcurrentHashMap<>();
	final Map<String, String> executionStatus = new ConcurrentHashMap<>();

	GdcStandIn(Path data, String user, String password) {
		this.data = data;
		this.user = user;
		this.password = password;
		this.projectToken = UUID.randomUUID().toString();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path data = Path.of(args[1]).toAbsolutePath();
		Files.createDirectories(data);
		GdcStandIn standIn = new GdcStandIn(data, args[2], args[3]);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(data)));
		server.createContext("/", exchange -> {
			try {
				standIn.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("GdcStandIn pronto em https://localhost:" + port + " (trustStore " + data.resolve("truststore.p12") + ")");
	}

	/** Makes the key pair and the trust store with keytool on first start. */
	static SSLContext sslContext(Path data) throws Exception {
		Path keyStore = data.resolve("keystore.p12");
		if (!Files.exists(keyStore)) {
			String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
			keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
			keytool(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD,
					"-file", data.resolve("standin.cer").toString());
			keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", data.resolve("standin.cer").toString(),
					"-storetype", "PKCS12", "-keystore", data.resolve("truststore.p12").toString(), "-storepass", STORE_PASSWORD);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	static void keytool(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException("keytool: " + output);
		}
	}

	void handle(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();

		if (path.equals("/mingle") && method.equals("POST")) {
			Files.writeString(data.resolve("mingle.log"), new String(body, StandardCharsets.UTF_8).replace("\n", " ") + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			send(exchange, 200, "application/json", "{}");
		} else if (path.startsWith("/gdc/uploads/")) {
			uploads(exchange, method, path, body);
		} else if (path.equals("/gdc/account/login") && method.equals("POST")) {
			Map<?, ?> login = (Map<?, ?>) ((Map<?, ?>) new Json(new String(body, StandardCharsets.UTF_8)).value()).get("postUserLogin");
			if (login == null || !user.equals(login.get("login")) || !password.equals(login.get("password"))) {
				send(exchange, 401, "application/json", "{\"message\":\"Bad Login or Password!\"}");
				return;
			}
			String id = UUID.randomUUID().toString();
			String superToken = UUID.randomUUID().toString();
			logins.put(id, superToken);
			superTokens.put(superToken, id);
			exchange.getResponseHeaders().add("Set-Cookie", "GDCAuthSST=" + superToken + "; Path=/");
			send(exchange, 200, "application/json", "{\"userLogin\":{\"profile\":\"/gdc/account/profile/" + id
					+ "\",\"state\":\"/gdc/account/login/" + id + "\"}}");
		} else if (path.equals("/gdc/account/token") && method.equals("GET")) {
			String id = superTokens.get(String.valueOf(cookie(exchange, "GDCAuthSST")));
			if (id == null) {
				send(exchange, 401, "application/json", "{\"message\":\"Login required\"}");
				return;
			}
			String tempToken = UUID.randomUUID().toString();
			tempTokens.put(tempToken, id);
			exchange.getResponseHeaders().add("Set-Cookie", "GDCAuthTT=" + tempToken + "; Path=/");
			send(exchange, 200, "application/json", "{\"userToken\":{\"token\":\"" + tempToken + "\"}}");
		} else if (tempTokens.get(String.valueOf(cookie(exchange, "GDCAuthTT"))) == null) {
			send(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}");
		} else {
			api(exchange, method, path, body);
		}
	}

	/** Calls that require a logged-in session. */
	void api(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
		Matcher executions = EXECUTIONS.matcher(path);
		if (method.equals("DELETE") && path.startsWith("/gdc/account/login/")) {
			String id = path.substring("/gdc/account/login/".length());
			String superToken = logins.remove(id);
			if (superToken == null) {
				send(exchange, 404, "application/json", "{}");
				return;
			}
			superTokens.remove(superToken);
			tempTokens.values().removeIf(id::equals);
			send(exchange, 204, null, null);
		} else if (method.equals("GET") && path.matches("/gdc/projects/[^/]+")) {
			send(exchange, 200, "application/json", "{\"project\":{\"content\":{\"authorizationToken\":\"" + projectToken + "\"}}}");
		} else if (method.equals("POST") && executions.matches()) {
			Map<?, ?> execution = (Map<?, ?>) ((Map<?, ?>) new Json(new String(body, StandardCharsets.UTF_8)).value()).get("execution");
			String number = String.valueOf(executionStatus.size() + 1);
			String poll = path + "/" + number;
			StringBuilder log = new StringBuilder();
			String status = runGraph(executions.group(1), execution, log);
			Files.createDirectories(data.resolve("executions"));
			Files.writeString(data.resolve("executions").resolve(number + ".log"), log);
			executionStatus.put(poll, status);
			send(exchange, 201, "application/json", "{\"executionTask\":{\"links\":{\"poll\":\"" + poll + "\"}}}");
		} else if (method.equals("GET") && executionStatus.containsKey(path)) {
			send(exchange, 200, "application/json", "{\"executionDetail\":{\"status\":\"" + executionStatus.get(path)
					+ "\",\"links\":{\"log\":\"" + path + "/log\"}}}");
		} else if (method.equals("GET") && path.endsWith("/log") && executionStatus.containsKey(path.substring(0, path.length() - 4))) {
			String number = path.substring(0, path.length() - 4).replaceAll(".*/", "");
			send(exchange, 200, "text/plain", Files.readString(data.resolve("executions").resolve(number + ".log")));
		} else {
			send(exchange, 404, "application/json", "{\"message\":\"Not found\"}");
		}
	}

	/**
	 * The stand-in graph: OK when the archive named by gdc_agent_zip is in the project's upload
	 * area and USER_PWD_SECURE_DI decodes to the account; ERROR otherwise.
	 */
	String runGraph(String projectId, Map<?, ?> execution, StringBuilder log) throws IOException {
		Map<?, ?> params = execution.get("params") instanceof Map ? (Map<?, ?>) execution.get("params") : Map.of();
		Map<?, ?> hidden = execution.get("hiddenParams") instanceof Map ? (Map<?, ?>) execution.get("hiddenParams") : Map.of();
		log.append("graph: ").append(execution.get("graph")).append('\n');
		params.forEach((name, value) -> log.append("param: ").append(name).append('=').append(value).append('\n'));
		String status = "OK";

		String[] secure = String.valueOf(hidden.get("USER_PWD_SECURE_DI")).split(":", -1);
		if (secure.length != 2 || !user.equals(decodeSecure(secure[0])) || !password.equals(decodeSecure(secure[1]))) {
			log.append("USER_PWD_SECURE_DI: inválido\n");
			status = "ERROR";
		}

		Object archiveName = params.get("gdc_agent_zip");
		Path area = data.resolve("uploads").resolve("project-uploads").resolve(projectId);
		Path archive = null;
		if (archiveName != null && Files.isDirectory(area)) {
			try (Stream<Path> files = Files.walk(area)) {
				archive = files.filter(f -> f.getFileName().toString().equals(archiveName)).findFirst().orElse(null);
			}
		}
		if (archive == null) {
			log.append("archive: ").append(archiveName).append(" não encontrado\n");
			status = "ERROR";
		} else {
			log.append("archive: ").append(archiveName).append('\n');
			for (String entry : entries(archive)) {
				log.append("entry: ").append(entry).append('\n');
			}
		}
		log.append("status: ").append(status).append('\n');
		return status;
	}

	/** "%61%62" → the CP860 text of the hex digits 6162. */
	static String decodeSecure(String value) {
		try {
			return new String(HexFormat.of().parseHex(value.replace("%", "")), Charset.forName("Cp860"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Entry names of a .zip, .tar.gz or .gz archive. */
	static List<String> entries(Path archive) throws IOException {
		List<String> names = new ArrayList<>();
		String fileName = archive.getFileName().toString();
		if (fileName.endsWith(".zip")) {
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					names.add(entry.getName());
				}
			}
		} else if (fileName.endsWith(".tar.gz")) {
			try (InputStream tar = new GZIPInputStream(Files.newInputStream(archive))) {
				byte[] header;
				while ((header = tar.readNBytes(512)).length == 512 && header[0] != 0) {
					names.add(new String(header, 0, 100, StandardCharsets.UTF_8).replace("\0", ""));
					long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).replace("\0", "").trim(), 8);
					tar.skipNBytes((size + 511) / 512 * 512);
				}
			}
		} else if (fileName.endsWith(".gz")) {
			names.add(fileName.substring(0, fileName.length() - 3));
		}
		return names;
	}

	/** WebDAV upload area, behind HTTP Basic auth for the same account. */
	void uploads(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"uploads\"");
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		Path file = uploadFile(path);
		// Missing parent folders are created for a PUT, whereas the WebDAV standard answers 409
		// Conflict when the parent collection does not exist.
		if (method.equals("PUT")) {
			Files.createDirectories(file.getParent());
			Files.write(file, body);
			send(exchange, 201, null, null);
		} else if (method.equals("GET") && Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(200, Files.size(file));
			try (InputStream in = new FileInputStream(file.toFile())) {
				in.transferTo(exchange.getResponseBody());
			}
		} else if (method.equals("MOVE")) {
			String destinationHeader = exchange.getRequestHeaders().getFirst("Destination");
			if (destinationHeader == null) {
				send(exchange, 400, "text/plain", "Destination required");
				return;
			}
			Path destination = uploadFile(URI.create(destinationHeader).getPath());
			boolean replaced = Files.exists(destination);
			if (!Files.isRegularFile(file)) {
				send(exchange, 404, null, null);
			} else if (replaced && "F".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Overwrite"))) {
				send(exchange, 412, null, null);
			} else {
				// The destination's parent folders are created here too, where the WebDAV standard
				// answers a MOVE into a missing collection with 409 Conflict.
				Files.createDirectories(destination.getParent());
				Files.move(file, destination, StandardCopyOption.REPLACE_EXISTING);
				send(exchange, replaced ? 204 : 201, null, null);
			}
		} else {
			// Any other method, including the WebDAV methods MKCOL, PROPFIND and DELETE, gets 404
			// here. A GET of a missing file also gets 404. A WebDAV server supports those methods.
			send(exchange, 404, null, null);
		}
	}

	Path uploadFile(String path) throws IOException {
		Path root = data.resolve("uploads");
		Path file = root.resolve(path.substring("/gdc/uploads/".length())).normalize();
		if (!file.startsWith(root) || path.length() <= "/gdc/uploads/".length()) {
			throw new IOException("Caminho fora da área de upload: " + path);
		}
		return file;
	}

	static String cookie(HttpExchange exchange, String name) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(name)) {
					return pair[1].replace("\"", "");
				}
			}
		}
		return null;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Minimal JSON reader: objects become maps, arrays lists, the rest strings, numbers, booleans or null. */
	static class Json {
		final String text;
		int pos = 0;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skipSpace();
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				skipSpace();
				if (text.charAt(pos) == '}') {
					pos++;
					return map;
				}
				do {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
					skipSpace();
				} while (text.charAt(pos++) == ',');
				return map;
			} else if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				skipSpace();
				if (text.charAt(pos) == ']') {
					pos++;
					return list;
				}
				do {
					list.add(value());
					skipSpace();
				} while (text.charAt(pos++) == ',');
				return list;
			} else if (c == '"') {
				return string();
			}
			int start = pos;
			while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String word = text.substring(start, pos);
			return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
		}

		String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			for (char c; (c = text.charAt(pos++)) != '"'; ) {
				if (c == '\\') {
					c = text.charAt(pos++);
					switch (c) {
						case 'n': out.append('\n'); break;
						case 't': out.append('\t'); break;
						case 'r': out.append('\r'); break;
						case 'b': out.append('\b'); break;
						case 'f': out.append('\f'); break;
						case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
						default: out.append(c);
					}
				} else {
					out.append(c);
				}
			}
			return out.toString();
		}

		void expect(char c) {
			if (text.charAt(pos++) != c) {
				throw new IllegalArgumentException("JSON: esperado " + c + " na posição " + (pos - 1));
			}
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
