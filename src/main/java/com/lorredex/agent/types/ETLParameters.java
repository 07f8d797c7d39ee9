/*
 * Name and value pair stored in a schedule's ETL parameter array; both start null.
 */
package com.lorredex.agent.types;

public class ETLParameters {
	public String name		= null;
	public String value		= null;
	public ETLParameters() {  }
	public ETLParameters(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
