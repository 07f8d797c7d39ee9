/*
 * Wraps a Query record and adds six text fields kept only on this object: type, decryptType,
 * entity, company, filial and filant, all null until set. The Query-backed accessors read and
 * write an internal Query that each instance creates for itself.
 */
package com.lorredex.agent.types;

public class QueryJava {
	private Query queryAngular = new Query();
	
	private String type = null;
	private String decryptType = null;
	private String entity = null;
	private String company = null;
	private String filial = null;
	private String filant = null;
	
	public QueryJava() {  }
	
	/**
	 * Copies id, scheduleId, name, query, executionMode and canDecrypt into the internal Query one
	 * by one, so later edits to the argument are not seen here. A null argument throws
	 * NullPointerException at the first read.
	 */
	public QueryJava(Query query) {
		this.setId(query.id);
		this.setScheduleId(query.scheduleId);
		this.setName(query.name);
		this.setQuery(query.query);
		this.setExecutionMode(query.executionMode);
		this.setCanDecrypt(query.canDecrypt);
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getDecryptType() {
		return this.decryptType;
	}
	
	public void setDecryptType(String decryptType) {
		this.decryptType = decryptType;
	}
	
	public String getEntity() {
		return this.entity;
	}
	
	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	public String getCompany() {
		return this.company;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}

	public String getFilial() {
		return this.filial;
	}
	
	public void setFilial(String filial) {
		this.filial = filial;
	}

	public String getFilant() {
		return this.filant;
	}
	
	public void setFilant(String filant) {
		this.filant = filant;
	}	
	
	public Integer getId() {
		return this.queryAngular.id;
	}

	public void setId(Integer id) {
		this.queryAngular.id = id;
	}

	public Integer getScheduleId() {
		return  this.queryAngular.scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.queryAngular.scheduleId = scheduleId;
	}

	public String getName() {
		return this.queryAngular.name;
	}

	public void setName(String name) {
		this.queryAngular.name = name;
	}

	public String getQuery() {
		return this.queryAngular.query;
	}

	public void setQuery(String query) {
		this.queryAngular.query = query;
	}

	public String getExecutionMode() {
		return this.queryAngular.executionMode;
	}

	public void setExecutionMode(String executionMode) {
		this.queryAngular.executionMode = executionMode;
	}
	
	public boolean getCanDecrypt() {
		return this.queryAngular.canDecrypt;
	}
	
	public void setCanDecrypt(boolean canDecrypt) {
		this.queryAngular.canDecrypt = canDecrypt;
	}
	
	/**
	 * Returns the internal Query itself, so a caller who changes its fields changes what this
	 * wrapper's getters return.
	 */
	public Query getQueryAngular() {
		return this.queryAngular;
	}
}
