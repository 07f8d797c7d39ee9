/*
 * Builds one event from the type, execution id and parameters given to the setters, then
 * postLogMingle serializes the whole object with Gson and posts it as JSON to the URL in the
 * mingle.url system property, through any proxy NetUtil takes from system properties. The setters
 * must run before postLogMingle, which reads the fields at post time. Any failure, including a
 * reply status of 300 or more, ends as one log line and never reaches the caller.
 */
package com.lorredex.agent;

import com.lorredex.agent.util.NetUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Event of the agent's run, posted as JSON to the Mingle service at the URL in the system
 * property mingle.url. A failed post is logged and never thrown.
 */
public class Mingle {

	/**
	 * Templates for String.format; the first %s gets the event type, the second the exception
	 * message. The map is filled once by the initializer block of an anonymous subclass, which is
	 * also why it declares a serialVersionUID.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("MINGLE_POST_ERROR", "Falha no envio do evento %s ao Mingle: %s");
		}
	};

	private String type = null;
	private String execId = null;
	private Map<String, String> event_params = null;

	public void setType(String type) {
		this.type = type;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public void setEvent_params(Map<String, String> event_params) {
		this.event_params = event_params;
	}

	public void postLogMingle() {
		try {
			HttpClient client = new HttpClient();
			NetUtil.configureHttpProxy(client);
			PostMethod method = new PostMethod(System.getProperty("mingle.url"));
			method.setRequestEntity(new StringRequestEntity(new Gson().toJson(this), "application/json", "UTF-8"));
			int status = client.executeMethod(method);
			method.releaseConnection();
			// A status from 300 up is thrown here so that it reaches the same log line as a
			// network error.
			if (status >= 300) {
				throw new RuntimeException("HTTP " + status);
			}
		} catch (Exception e) {
			Logging.writeToLog(1, String.format(CNST_MESSAGES.get("MINGLE_POST_ERROR"), type, e.getMessage()));
		}
	}
}
