/*
 * Plain record of a script: id, schedule id, name, text and decrypt flag, wrapped by ScriptJava.
 */
package com.lorredex.agent.types;

public class Script {
	public  Integer id		   = null;	    
	public Integer scheduleId  = null;
	public String name = null;
	public String script = null;
	public boolean canDecrypt = false;
	
	
}
