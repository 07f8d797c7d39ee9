/*
 * Uploads local files to a WebDAV area over HTTP through one shared, statically held client.
 * prepare sets the proxy, credentials and base URL, and must run first. upload then walks the file
 * map and PUTs each file to a timestamped temporary URL through uploadTry and uploadTemp, with
 * fixed retries. move then renames that temporary copy onto its final name, optionally shifting
 * seven dated backup copies first. A file that still fails after all retries aborts the run with
 * an IOException.
 */
package com.lorredex.agent;

import com.lorredex.agent.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;

public class Uploader {
	
	/**
	 * Log templates keyed by event name; the %s slots are filled with String.format where each one
	 * is used, and the double-brace initializer makes an anonymous HashMap subclass, hence the
	 * serialVersionUID.
	 */
	private static final Map<String, String> CNST_MESSAGES = new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{
			put("UPLOAD", "Início do upload dos dados para o GoodData.");
			put("UPLOAD_FILE", "Enviando arquivo %s para o GoodData.");
			put("UPLOAD_FILE_OK", "Arquivo %s enviado com sucesso.");
			put("UPLOAD_OK", "Upload de dados concluído com sucesso.");
			put("UPLOAD_ERROR", "Falha no upload do arquivo %s para o GoodData.");
			put("UPLOAD_RETRY", "Tentaremos novamente após %s segundos.");
			put("ERROR_THREAD", "Interrupção da thread de espera p/ upload.");
			put("UPLOAD_STATUS", "(%s) - Mensagem: %s");
			put("UPLOAD_URL", "URL: %s");
			put("MOVE", "Movendo arquivo temporário.");
			put("MOVE_OK", "Arquivo movido com sucesso (De: %s - Para: %s)");
			put("MOVE_ERROR", "Falha na movimentação do arquivo temporário.");
		}
	};
	
	/**
	 * Shared by every static method, so the proxy, credentials and preemptive-auth setting applied
	 * to it affect all later PUT and MOVE requests.
	 */
	private static final HttpClient client = new HttpClient();
	private static String baseUrl = null;
	/**
	 * Seconds to wait after a failed attempt; uploadTry multiplies this by 1000 for Thread.sleep.
	 */
	private static final Integer uploadSecond = 5;
	private static final Integer uploadTrying = 10;
	
	/**
	 * Sets the credentials for any host, port and realm, and the baseUrl that every target URL in
	 * upload is built from.
	 */
	public static void prepare(String baseUrl, String username, String password) {		
		NetUtil.configureHttpProxy(client);
		Credentials creds = new UsernamePasswordCredentials(username, password);
		client.getState().setCredentials(AuthScope.ANY, creds);
		String slash = baseUrl.endsWith("/")?"":"/";
		Uploader.baseUrl = baseUrl + slash;
	}
	
	/**
	 * Each key is a local file and each value its path under baseUrl. A file is PUT to a temporary
	 * URL and only then moved onto its real name, so the destination changes only after the whole
	 * file has arrived. The first file that fails every attempt stops the loop with an
	 * IOException; files handled before it stay moved.
	 */
	public static void upload(Map<File, String> filesToUpload) throws IOException{
		
		String tempUrl = null;
		String destination = null;
		
		Logging.writeToLog(2, CNST_MESSAGES.get("UPLOAD"));
		
		for (Map.Entry<File, String> e : filesToUpload.entrySet()) {
			//Para cada arquivo a ser enviado.
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("UPLOAD_FILE"), e.getValue()));
			
			//Caminho/URL do arquivo de destino.
			destination = baseUrl + e.getValue();
			//Caminho/URL do arquivo temporário.
			tempUrl = destination + "." + System.currentTimeMillis();
			
			//Enviando o arquivo temporário e movendo para o destino.
			if (!uploadTry(e.getKey(), tempUrl)) {
				throw new IOException(String.format(CNST_MESSAGES.get("UPLOAD_ERROR"), e.getKey().getName()));
			}
			move(tempUrl, destination);
			
			Logging.writeToLog(5, String.format(CNST_MESSAGES.get("UPLOAD_FILE_OK"), e.getValue()));

		}
		
		Logging.writeToLog(2, CNST_MESSAGES.get("UPLOAD_OK"));
	    Logging.writeToLog(5, String.format(CNST_MESSAGES.get("UPLOAD_URL"), DataInterface.data.workspace.getGDUploadURL()));
	}
	
	/**
	 * Calls uploadTemp up to uploadTrying (10) times and returns true at the first success. After
	 * every failure, the tenth included, it logs and sleeps uploadSecond (5) seconds, so a file
	 * that never uploads costs about 50 seconds of waiting before false is returned.
	 */
	private static boolean uploadTry(File source, String destination){
		
		boolean success = false;
		Integer trying = uploadTrying;
		
		try {
			while(trying >0){
				if(uploadTemp(source, destination)){
					success = true;
					break;
				}
				trying--;
				
				Logging.writeToLog(2, String.format(CNST_MESSAGES.get("UPLOAD_ERROR"), source.getName()));
				Logging.writeToLog(2, String.format(CNST_MESSAGES.get("UPLOAD_RETRY"), uploadSecond));
				Thread.sleep(uploadSecond * 1000);
			}	
		} catch (InterruptedException e) {			
			// An interrupt during the wait ends the retries with false, which makes upload throw,
			// and the interrupt flag is set again so callers can still see it.
			Logging.writeToLog(5, CNST_MESSAGES.get("ERROR_THREAD"), e);
			Thread.currentThread().interrupt();
		}
		
		return success;
	}

	/**
	 * A status other than 201 Created or an I/O error yields false, and uploadTry makes a further
	 * attempt.
	 */
	public static boolean uploadTemp(File source, String destination){
		
		boolean success = false;
		
		try {
			

			PutMethod method = new PutMethod(destination);
			// The entity opens and closes the file on each attempt.
			RequestEntity requestEntity = new FileRequestEntity(source, null);
			method.setRequestEntity(requestEntity);
			// Sends the credentials with the first request instead of after a 401 challenge.
			client.getParams().setAuthenticationPreemptive(true);
			client.executeMethod(method);

			
			if (method.getStatusCode() != HttpStatus.SC_CREATED) {
				Logging.writeToLog(0,
						String.format(CNST_MESSAGES.get("UPLOAD_ERROR"), source.getName()));
		    	Logging.writeToLog(0, 
						String.format(CNST_MESSAGES.get("UPLOAD_STATUS"), method.getStatusCode(), method.getStatusText()));
			    return false;
			}
			
			success = true;
			
		} catch (IOException e) {		
			Logging.writeToLog(0, String.format(CNST_MESSAGES.get("UPLOAD_ERROR"), source.getName()), e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Moves source onto destination over WebDAV with overwrite on. When backups are enabled it
	 * first derives seven names by replacing every "today" in the destination with "today-1"
	 * through "today-7", e.g. ".../today/sales.csv" becomes ".../today-1/sales.csv".
	 */
	private static void move(String source, String destination) throws HttpException, IOException{
		
		client.getParams().setAuthenticationPreemptive(true);
	
		// Rotate the backup copies (today-1 ... today-7) before the destination is replaced
		if (DataInterface.data.schedule.getBackup()) {
			
			String today_1 = destination.replace("today", "today-1");
			String today_2 = destination.replace("today", "today-2");
			String today_3 = destination.replace("today", "today-3");
			String today_4 = destination.replace("today", "today-4");
			String today_5 = destination.replace("today", "today-5");
			String today_6 = destination.replace("today", "today-6");
			String today_7 = destination.replace("today", "today-7");
	
			// The moves run oldest first (6 to 7, 5 to 6, down to destination to 1) so each slot
			// is emptied before the newer copy lands on it, and the old today-7 copy is
			// overwritten. Their status codes are not checked, so a missing older copy does not
			// stop the upload.
			MoveMethod method7 = new MoveMethod(today_6, today_7, true);
			client.executeMethod(method7);
			
			MoveMethod method6 = new MoveMethod(today_5, today_6, true);
			client.executeMethod(method6);
			
			MoveMethod method5 = new MoveMethod(today_4, today_5, true);
			client.executeMethod(method5);
			
			MoveMethod method4 = new MoveMethod(today_3, today_4, true);
			client.executeMethod(method4);
	
			MoveMethod method3 = new MoveMethod(today_2, today_3, true);
			client.executeMethod(method3);
			
			MoveMethod method2 = new MoveMethod(today_1, today_2, true);
			client.executeMethod(method2);
				
			MoveMethod method1 = new MoveMethod(destination, today_1, true);
			client.executeMethod(method1);
		}
		
		Logging.writeToLog(5, String.format(CNST_MESSAGES.get("MOVE"), source, destination));
		MoveMethod method = new MoveMethod(source, destination, true); 
		client.executeMethod(method);
		
		int statusCode = method.getStatusCode();
		// 201 means the destination was newly created and 204 that an existing one was replaced;
		// any other status is logged and raised as an unchecked exception, which upload does not
		// catch.
		if (statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_NO_CONTENT) {
			Logging.writeToLog(0, CNST_MESSAGES.get("MOVE_ERROR"));
			Logging.writeToLog(0, String.format(CNST_MESSAGES.get("UPLOAD_STATUS"), method.getStatusCode(), method.getStatusText()));
			throw new RuntimeException();
		}
		
		Logging.writeToLog(5, String.format(CNST_MESSAGES.get("MOVE_OK"), source, destination));
	}
}
