package com.lorredex.agent.types;

/**
 * enabled defaults to true, so a schedule with no flag set will run.
 */
public class Schedule  {
	public Integer id					= null;
	public String name					= null;
	public Integer workspaceId	 		= null;
	public String workspaceName	 		= null;
	public String[] windows	 			= null;
	public SQLParameters SQLParameters[]= null;
	public ETLParameters ETLParameters[]= null;
	public boolean enabled				= true;
	public String lastExecution			= null;
	public String GDZipFilename			= null;
	public String GDZipExtension		= null;
	public String fileFolder			= null;
	public String fileFolderWildcard	= null;		
	public Schedule() {  }
}
