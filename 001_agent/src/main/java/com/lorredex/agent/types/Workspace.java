package com.lorredex.agent.types;

/**
 * Plain workspace record; the GD fields hold upload and process settings, used by WorkspaceJava to
 * build URIs.
 */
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
}
