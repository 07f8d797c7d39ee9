/*
 * Builds the agent's log lines about its version, start and end moments and elapsed times, and
 * offers small string helpers for upload file names, percent-prefixing and integer checks. Each
 * timing method takes two epoch-millisecond readings and turns their difference into text through
 * formatExecutionTime. It fills that text into a Portuguese template from CNST_MESSAGES and passes
 * the line to Logging.writeToLog. Start and end stamps read the current clock and are shown in the
 * system default zone.
 */
package com.lorredex.agent;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	
	/**
	 * Maps message keys to String.format templates that each have one %s slot; every write method
	 * below looks up one fixed key.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{      
			put("AGENT_VERSION", "Versão do Agent: %s");	   
			put("AGENT_EXECUTION", "===Tempo total de execução do Agent: %s===");
			put("QUERY_EXECUTION", "Tempo total de execução da consulta: %s");
			put("SCRIPT_EXECUTION", "Tempo total de execução da rotina: %s");
			put("AGENT_EXECUTION_STARTTIME", "===Início da execução do Agent: %s===");
			put("AGENT_EXECUTION_ENDTIME", "===Término da execução do Agent: %s===");
		}
	};
	
	static String generateRemoteFileName(String gdcUploadFile) {
		// Matches a ${...} placeholder and captures the text between the braces as a
		// SimpleDateFormat pattern.
		Pattern pattern = Pattern.compile("\\$\\{([^\\}]*)\\}");
		Matcher matcher = pattern.matcher(gdcUploadFile);
		if (matcher.find()) {
			// group(1) comes from the first match, and replaceAll swaps every placeholder for that
			// one formatted date. For example, "data_${yyyyMMdd}.csv" becomes "data_", then
			// today's date, then ".csv". An invalid pattern makes SimpleDateFormat throw
			// IllegalArgumentException.
			return matcher.replaceAll(new SimpleDateFormat(matcher.group(1)).format(new Date()));
		} else {
			return gdcUploadFile;
		}
	}

	// Inserts a "%" before every pair of characters (e.g. a hex string).
	static String percentEncode(String data) {
		String result = "";
		Integer index = 0;
		for( char ch : data.toCharArray() ) {
			// The prefix goes before even positions 0, 2, 4 and so on, so "4a2f" becomes "%4a%2f"
			// and odd-length "abc" becomes "%ab%c".
			if ( index % 2 == 0 ) result += "%";
			result += ch;
			index++;
		}
		return result;
	}
	
	/**
	 * Returns true only when idSchedule parses as an int; null, empty, non-numeric or out-of-range
	 * text returns false.
	 */
	public static boolean projectJson(String idSchedule) {
		try {
			Integer.parseInt(idSchedule);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * The caller's message comes first as a label, followed by the filled routine-time template.
	 */
	public static void writeScriptTime(Long time1, Long time2, String message) {
		String executionTime = Utils.formatExecutionTime(time1, time2);
		Logging.writeToLog(2, message + " " + String.format(CNST_MESSAGES.get("SCRIPT_EXECUTION"), executionTime), null);
	}
	
	public static void writeQueryTime(Long time1, Long time2, String message) {
		String executionTime = Utils.formatExecutionTime(time1, time2);
		Logging.writeToLog(2, message + " " + String.format(CNST_MESSAGES.get("QUERY_EXECUTION"), executionTime), null);
	}
	
	public static void writeExecutionTime(Long time1, Long time2) {
		String executionTime = Utils.formatExecutionTime(time1, time2);
		Logging.writeToLog(5, String.format(CNST_MESSAGES.get("AGENT_EXECUTION"), executionTime), null);
	}
	
	public static String formatExecutionTime(Long start, Long finish) {
		String formatted = null;
		long executionTime = finish - start;
		// Integer division drops leftover milliseconds, then the modulo keeps only that unit's
		// remainder.
		int seconds = (int)(executionTime / 1000) % 60 ;
		int minutes = (int)((executionTime / (1000*60)) % 60);
		int hours   = (int)((executionTime / (1000*60*60)) % 24);
		// Hours appear only when nonzero: 3725000 ms gives "01h 02min 05s", while 65000 ms gives
		// "01min 05s".
		if (hours > 0) {
			formatted = String.format("%02dh %02dmin %02ds", hours, minutes, seconds);
		}
		else {
			formatted = String.format("%02dmin %02ds", minutes, seconds);
		}
		return formatted;
	}
	
	public static void writeAgentVersion() {
		Logging.writeToLog(5, String.format(CNST_MESSAGES.get("AGENT_VERSION"), "1.7.8"), null);
	}
	
	public static void writeStartTime() {
		Long timeMillis = System.currentTimeMillis();
		Logging.writeToLog(5, String.format(CNST_MESSAGES.get("AGENT_EXECUTION_STARTTIME"), formatTime(timeMillis)), null);
	}
	
	public static void writeEndTime() {
		Long timeMillis = System.currentTimeMillis();
		Logging.writeToLog(5, String.format(CNST_MESSAGES.get("AGENT_EXECUTION_ENDTIME"), formatTime(timeMillis)), null);
	}

	private static String formatTime(Long timeMillis) {
		Instant instant = Instant.ofEpochMilli(timeMillis);
		ZoneId zoneId = ZoneId.systemDefault();
		ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zoneId);
		// The Z letter appends the numeric zone offset, such as -0300, after the local date and
		// time.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ");
		return zdt.format(formatter);
	}
	
	
}
