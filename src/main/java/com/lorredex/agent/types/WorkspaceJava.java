/*
 * Wraps a Workspace and derives upload and process settings from it. Assigning a workspace,
 * through the one-argument constructor or setWorkspaceAngular, parses its upload URL into host,
 * protocol and path and sets the upload flag. It then sets the product type to Agent and builds
 * the process URI. The other accessors read and write the wrapped record's fields directly, and
 * the process URI is not rebuilt when those fields change.
 */
package com.lorredex.agent.types;

import java.net.MalformedURLException;
import java.net.URL;

public class WorkspaceJava {

	private Workspace workspaceAngular = new Workspace();
	
	/**
	 * Derived fields, null or false until a workspace is assigned; host, protocol and path come
	 * only from a parsed upload URL.
	 */
	private String GDUploadHost = null;
	private String GDUploadProtocol = null;
	private String GDUploadPath = null;
	private String GDProcessURI = null;
	private String productType = null;
	private boolean GDWorkspaceUpload = false;
	
	public WorkspaceJava() {  }

	public WorkspaceJava(Workspace w) throws Exception {
		this.setWorkspaceAngular(w);
	}
	
	public Workspace getWorkspaceAngular() {
		return this.workspaceAngular;
	}
	
	public void setWorkspaceAngular(Workspace w) throws Exception{
		this.workspaceAngular = w;
		// Must run before setGDProcessURI, which reads the protocol parsed here.
		this.setGDWorkspaceUploadURL(w.GDWorkspaceUploadURL);
		this.setProductType("Agent");
		this.setGDProcessURI();
	}
	
	public String getGDProcessURI() {
		return this.GDProcessURI;
	}
	
	public void setGDProcessURI() {
		this.GDProcessURI = getGDUploadProtocol() + "://" + getGDEnvironment() + "/gdc/projects/" + getGDWorkspaceId() + "/dataload/processes/" + getGDProcessId();
	}
	
	public String getGDUploadHost() {
		return this.GDUploadHost;
	}
	
	public void setGDUploadHost(String Host) {
		this.GDUploadHost = Host;
	}
	
	public String getGDUploadProtocol() {
		return this.GDUploadProtocol;
	}
	
	public void setGDUploadProtocol(String Protocol) {
		this.GDUploadProtocol = Protocol;
	}
	
	
	public String getGDUploadPath() {
		return this.GDUploadPath;
	}
	
	public void setGDUploadPath(String Path) {
		this.GDUploadPath = Path;
	}

	
	public String getGDUploadURL() {
		return this.workspaceAngular.GDWorkspaceUploadURL;
	}

	private void setGDWorkspaceUploadURL(String uploadUrl) throws MalformedURLException {
		// A non-null URL is stored and turns the upload flag on before parsing, so a malformed URL
		// still leaves both set when the RuntimeException naming it is thrown. A null URL only
		// turns the flag off, leaving the stored URL and parsed parts unchanged.
		if (uploadUrl != null) {
			this.workspaceAngular.GDWorkspaceUploadURL = uploadUrl;
			this.setGDWorkspaceUpload(true);
			
			try {
				URL url = new URL (uploadUrl);
				this.setGDUploadHost(url.getHost());
				this.setGDUploadProtocol(url.getProtocol());
				this.setGDUploadPath(url.getPath());
			} catch(MalformedURLException e) {
				throw new RuntimeException("The upload URL " + uploadUrl + " is invalid");
			}			
		} else {
			this.setGDWorkspaceUpload(false);	
		}
	
	}
	
	public void setGDWorkspaceUpload(boolean upload) {
		this.GDWorkspaceUpload = upload;
	}

	public boolean getGDWorkspaceUpload() {
		return this.GDWorkspaceUpload;
	}
	
	public String getGDWorkspaceId() {
		return this.workspaceAngular.GDWorkspaceId;
	}
	
	public void setGDWorkspaceId() {
		// Strips project-uploads, today and every slash from the upload path, then trims, so
		// /project-uploads/abc123/today/ gives abc123. It needs a parsed upload path, or it throws
		// NullPointerException, and it does not rebuild the process URI.
		String workspaceId =  this.getGDUploadPath().replaceAll("project-uploads", "");
		workspaceId = workspaceId.replaceAll("today", "");
		workspaceId = workspaceId.replaceAll("/", "").trim();
		this.workspaceAngular.GDWorkspaceId = workspaceId;
	}

	public void setGDWorkspaceId(String workspaceId) {
		this.workspaceAngular.GDWorkspaceId = workspaceId;
	}
	
	public String getUsername() {
		return this.workspaceAngular.GDUsername;
	}
	
	public void setUsername(String username) {
		this.workspaceAngular.GDUsername = username;
	}
	
	public String getPassword() {
		return this.workspaceAngular.GDPassword;
	}
	
	public void setPassword(String password) {
		this.workspaceAngular.GDPassword = password;
	}
	
	public String getName() {
		return  this.workspaceAngular.name;
	}
	
	public void setName(String name) {
		this.workspaceAngular.name = name;
	}
	
	public String getGDProcessGraph() {
		return this.workspaceAngular.GDProcessGraph;
	}
	
	public void setGDProcessGraph(String graph) {
		this.workspaceAngular.GDProcessGraph = graph;
	}
	
	public String getProductType() {
		return this.productType;
	}
	
	public void setProductType(String product) {
		this.productType = product;
	}
	
	public String getGDProcessId() {
		return this.workspaceAngular.GDProcessId;
	}
	
	public void setGDProcessId(String processId) {
		this.workspaceAngular.GDProcessId= processId;
	}
	
	public String getContractType() {
		return this.workspaceAngular.contractType;
	}
	
	public void setContractType(String contractType) {
		this.workspaceAngular.contractType = contractType;
	}

	public String getGDEnvironment() {
		return workspaceAngular.GDEnvironment;
	}

	public void setGDEnvironment(String environment) {
		this.workspaceAngular.GDEnvironment = environment;
	}
}
