/*
 * Name and value pair for a schedule's SQL parameters, with an sql flag that defaults to false.
 */
package com.lorredex.agent.types;

public class SQLParameters {
	public String name		= null;
	public String value		= null;
	public boolean sql	= false; 
	public SQLParameters() {  }
	public SQLParameters(String name, String value, boolean sql) {
		this.name = name;
		this.value = value;
		this.sql = sql;
	}
}
