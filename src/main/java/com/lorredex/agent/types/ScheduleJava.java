/*
 * Wraps a Schedule and adds settings held only here: query, script and zip folders, a backup flag
 * and a file prefix. The Schedule-backed accessors read and write the wrapped object's public
 * fields, so they act on the Schedule the caller passed in. Assigning a schedule resets the local
 * settings.
 */
package com.lorredex.agent.types;

import java.util.Objects;

public class ScheduleJava {
	private Schedule scheduleAngular = new Schedule();
	
	private String queryFolder = null;
	private String scriptFolder = null;
	/**
	 * Stays true only on an instance built with the no-argument constructor, because
	 * setScheduleAngular sets it to false.
	 */
	private boolean backup = true;
	private String prefix = "";
	private String zipFolder = null;
	
	public ScheduleJava() {  }

	public ScheduleJava(Schedule sc) throws Exception {
		this.setScheduleAngular(sc);
	}
	
	public Schedule getScheduleAngular() {
		return this.scheduleAngular;
	}
	
	public void setScheduleAngular(Schedule sc) throws Exception {
		// Every assignment resets backup to false, prefix to empty and the three folders to null,
		// so set those after assigning a schedule.
		this.scheduleAngular = sc;
		this.setBackup(false);
		this.setPrefix("");
		this.setQueryFolder(null);
		this.setScriptFolder(null);
		this.setZipFolder(null);
	}
	
	public String getGDZipFilename() {
		return this.scheduleAngular.GDZipFilename;
	}
	
	public void setGDZipFilename(String filename) throws Exception {
		this.scheduleAngular.GDZipFilename = filename;
	}
	
	public boolean getBackup() {
		return this.backup;
	}
	
	public void setBackup(boolean backup) throws Exception {
		this.backup = backup;
	}
	
	public String getGDZipExtension() {
		return this.scheduleAngular.GDZipExtension;
	}
	
	public void setGDZipExtension(String extension) throws Exception {
		this.scheduleAngular.GDZipExtension = extension;
	}
	
	public String getFileFolder() {
		return this.scheduleAngular.fileFolder;
	}
	
	public void setFileFolder(String folder) throws Exception {
		this.scheduleAngular.fileFolder = folder;
	}	
	
	public String getFileFolderWildcard() {
		return this.scheduleAngular.fileFolderWildcard;
	}
	
	public void setFileFolderWildcard(String wildcard) throws Exception {
		this.scheduleAngular.fileFolderWildcard = wildcard;
	}	
	
	public SQLParameters[] getSQLParameters() {
		return this.scheduleAngular.SQLParameters;
	}
	
	/**
	 * Linear search that returns the first parameter whose name equals the argument, or null when
	 * none match; Objects.equals lets a null argument match a null name. For names a, b, a, a
	 * search for a returns the first entry. The array and its elements must be non-null, which a
	 * default Schedule does not meet because its array starts null.
	 */
	public SQLParameters getSQLParameterByName(String name) {
		SQLParameters output = null;

		for (SQLParameters p : this.getSQLParameters()) {
			if (Objects.equals(p.name, name)) {
				output = p;
				break;
			}
		}

		return output;
	}
	
	public void setSQLParameters(SQLParameters sqlParameters[]) throws Exception {
		this.scheduleAngular.SQLParameters = sqlParameters;
	}
	
	public ETLParameters[] getETLParameters() {
		return this.scheduleAngular.ETLParameters;
	}
	
	public void setETLParameters(ETLParameters etlParameters[]) throws Exception {
		this.scheduleAngular.ETLParameters = etlParameters;
	}
	
	public String getPrefix() {
		return this.prefix;
	}
	
	public void setPrefix(String prefix) throws Exception {
		this.prefix = prefix;
	}
	
	
	public String getQueryFolder() {
		return queryFolder;
	}
	
	
	public void setQueryFolder(String folder) throws Exception {
		this.queryFolder = folder;
	}
	
	
	public String getScriptFolder() {
		return scriptFolder;
	}

	public void setScriptFolder(String folder) throws Exception {
		this.scriptFolder = folder;
	}
	
	public String getZipFolder() {
		return this.zipFolder;
	}
	
	public void setZipFolder(String folder) throws Exception {
		this.zipFolder = folder;
	}
	
}
