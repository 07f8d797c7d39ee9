/*
 * Plain record of a schedule: its workspace, windows, SQL and ETL parameter arrays, enabled flag,
 * last execution, and zip and file-folder settings. ScheduleJava reads and writes these public
 * fields directly.
 */
package com.lorredex.agent.types;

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

	/**
	 * Leaves id null and converts both parameter lists to arrays with toArray, so a null list
	 * throws NullPointerException; the windows array is kept by reference.
	 */
	public Schedule(String name, Integer workspaceId, String workspaceName, String[] windows,
			java.util.List<SQLParameters> SQLParameters, java.util.List<ETLParameters> ETLParameters, boolean enabled,
			String lastExecution, String GDZipFilename, String GDZipExtension, String fileFolder, String fileFolderWildcard) {
		this.name = name;
		this.workspaceId = workspaceId;
		this.workspaceName = workspaceName;
		this.windows = windows;
		this.SQLParameters = SQLParameters.toArray(new SQLParameters[0]);
		this.ETLParameters = ETLParameters.toArray(new ETLParameters[0]);
		this.enabled = enabled;
		this.lastExecution = lastExecution;
		this.GDZipFilename = GDZipFilename;
		this.GDZipExtension = GDZipExtension;
		this.fileFolder = fileFolder;
		this.fileFolderWildcard = fileFolderWildcard;
	}

	public String getFileFolder() {
		return fileFolder;
	}
}
