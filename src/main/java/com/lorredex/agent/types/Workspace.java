/*
 * Plain record of a workspace: contract, ERP, module and source details, the GD credentials and
 * identifiers, its database link, a java id and a properties path. All fields are public, and
 * WorkspaceJava reads and writes them directly.
 */
package com.lorredex.agent.types;

public class Workspace {
	public  Integer id					= null;
	public String name					= null;
	public String contractType			= null;
	public String contractCode			= null;
	public String erp					= null;
	public String module				= null;
	public String source				= null;
	public String GDEnvironment			= null;
	public String GDUsername			= null;
	public String GDPassword			= null;
	public String GDWorkspaceId			= null;
	public String GDWorkspaceUploadURL	= null;
	public String GDProcessId			= null;
	public String GDProcessGraph		= null;
	public Integer databaseId			= null;
	public String databaseName			= null;
	public Integer javaId				= null;
	public String pathMyProperties		= null;
	
	public Workspace() {  }

	/**
	 * Sets every field except id and pathMyProperties, which keep their null defaults. The upload
	 * URL is stored as given and is parsed only when WorkspaceJava wraps the record.
	 */
	public Workspace(String name, String contractType, String contractCode, String erp, String module, String source,
			String GDEnvironment, String GDUsername, String GDPassword, String GDWorkspaceId, String GDWorkspaceUploadURL,
			String GDProcessId, String GDProcessGraph, Integer databaseId, String databaseName, Integer javaId) {
		this.name = name;
		this.contractType = contractType;
		this.contractCode = contractCode;
		this.erp = erp;
		this.module = module;
		this.source = source;
		this.GDEnvironment = GDEnvironment;
		this.GDUsername = GDUsername;
		this.GDPassword = GDPassword;
		this.GDWorkspaceId = GDWorkspaceId;
		this.GDWorkspaceUploadURL = GDWorkspaceUploadURL;
		this.GDProcessId = GDProcessId;
		this.GDProcessGraph = GDProcessGraph;
		this.databaseId = databaseId;
		this.databaseName = databaseName;
		this.javaId = javaId;
	}

	public String getGDProcessId() {
		return GDProcessId;
	}

	public String getGDWorkspaceUploadURL() {
		return GDWorkspaceUploadURL;
	}
}
