/*
 * Speaks JSON to the platform's REST API over one shared HttpClient. login posts the credentials
 * and keeps the state URI from the reply, getProjectToken reads a project's authorization token,
 * and executeGraph starts a graph run and polls it until it leaves the queue. Every request passes
 * through url, which puts the configured protocol and host before relative paths, and execute,
 * which asks for JSON, turns any non-2xx status into a RuntimeException and parses the body.
 * logout needs login to have run first, because it deletes the URI that login stored.
 */
package com.lorredex.agent.api;

import com.lorredex.agent.util.NetUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Client of the platform's REST API: login, project token and ETL graph execution.
 */
public class GdcRESTApiWrapper {

	/**
	 * Milliseconds to wait between two polls of a running execution.
	 */
	private static final long POLL_INTERVAL = 2000;

	private final NamePasswordConfiguration config;
	private final HttpClient client = new HttpClient();
	/**
	 * State URI from the login reply; it stays null until login runs.
	 */
	private String loginUri = null;

	public GdcRESTApiWrapper(NamePasswordConfiguration config) {
		this.config = config;
		NetUtil.configureHttpProxy(client);
	}

	public void login() {
		Map<String, Object> login = new HashMap<String, Object>();
		login.put("login", config.getUsername());
		login.put("password", config.getPassword());
		login.put("remember", 0);
		// The body sent is {"postUserLogin": {login, password, remember: 0}}; the userLogin.state
		// field of the reply is the URI that logout later deletes.
		JsonObject userLogin = post("/gdc/account/login", wrap("postUserLogin", login)).getAsJsonObject("userLogin");
		loginUri = userLogin.get("state").getAsString();
		get("/gdc/account/token");
	}

	public void logout() {
		execute(new DeleteMethod(url(loginUri)));
	}

	public String getProjectToken(String projectId) {
		return get("/gdc/projects/" + projectId).getAsJsonObject("project").getAsJsonObject("content")
				.get("authorizationToken").getAsString();
	}

	public GraphExecutionResult executeGraph(String processUri, String graph, Map<String, String> params,
			Map<String, String> hiddenParams) throws InterruptedException {
		Map<String, Object> execution = new HashMap<String, Object>();
		execution.put("graph", graph);
		execution.put("params", params);
		execution.put("hiddenParams", hiddenParams);
		String poll = post(processUri + "/executions", wrap("execution", execution)).getAsJsonObject("executionTask")
				.getAsJsonObject("links").get("poll").getAsString();
		// Polls until the status is neither QUEUED nor RUNNING; for example QUEUED, then RUNNING,
		// then OK returns OK and the log link after two sleeps.
		while (true) {
			JsonObject detail = get(poll).getAsJsonObject("executionDetail");
			String status = detail.get("status").getAsString();
			if (!status.equals("QUEUED") && !status.equals("RUNNING")) {
				return new GraphExecutionResult(status, detail.getAsJsonObject("links").get("log").getAsString());
			}
			Thread.sleep(POLL_INTERVAL);
		}
	}

	private static Map<String, Object> wrap(String name, Object content) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put(name, content);
		return body;
	}

	private String url(String path) {
		return path.contains("://") ? path : config.getProtocol() + "://" + config.getHost() + path;
	}

	private JsonObject get(String path) {
		return execute(new GetMethod(url(path)));
	}

	private JsonObject post(String path, Object body) {
		PostMethod method = new PostMethod(url(path));
		try {
			method.setRequestEntity(new StringRequestEntity(new Gson().toJson(body), "application/json", "UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return execute(method);
	}

	/**
	 * Any status other than 2xx throws a RuntimeException naming it.
	 */
	private JsonObject execute(HttpMethod method) {
		try {
			method.setRequestHeader("Accept", "application/json");
			int status = client.executeMethod(method);
			String response = method.getResponseBodyAsString();
			if (status < 200 || status >= 300) {
				throw new RuntimeException("HTTP " + status + " " + method.getStatusText() + ": " + method.getURI());
			}
			// An empty or missing body gives an empty JsonObject, so calls that only need the
			// status, such as logout, still get a value.
			return response == null || response.isEmpty() ? new JsonObject() : JsonParser.parseString(response).getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs in finally so that the connection goes back to the shared client even when the
			// status check throws.
			method.releaseConnection();
		}
	}

	/**
	 * Final status of a graph execution and the path of its log.
	 */
	public static class GraphExecutionResult {
		private final String status;
		private final String logUrl;

		public GraphExecutionResult(String status, String logUrl) {
			this.status = status;
			this.logUrl = logUrl;
		}

		public String getStatus() {
			return status;
		}

		public String getLogUrl() {
			return logUrl;
		}
	}
}
