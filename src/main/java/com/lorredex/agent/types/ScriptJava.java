/*
 * Wraps a Script by copying its five fields into a Script that the instance creates itself, so
 * later edits to the argument are not seen here and every getter and setter works on that copy.
 * The only constructor needs a non-null Script and otherwise throws NullPointerException.
 */
package com.lorredex.agent.types;

public class ScriptJava {
	private Script scriptAngular = new Script();
	
	public ScriptJava(Script script) {
		this.setId(script.id);
		this.setScheduleId(script.scheduleId);
		this.setName(script.name);
		this.setScript(script.script);
		this.setCanDecrypt(script.canDecrypt);
	}
	
	public Integer getId() {
		return this.scriptAngular.id;
	}

	public void setId(Integer id) {
		this.scriptAngular.id = id;
	}

	public Integer getScheduleId() {
		return  this.scriptAngular.scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.scriptAngular.scheduleId = scheduleId;
	}

	public String getName() {
		return this.scriptAngular.name;
	}

	public void setName(String name) {
		this.scriptAngular.name = name;
	}

	public String getScript() {
		return this.scriptAngular.script;
	}

	public void setScript(String script) {
		this.scriptAngular.script = script;
	}
	
	public boolean getCanDecrypt() {
		return this.scriptAngular.canDecrypt;
	}
	
	public void setCanDecrypt(boolean canDecrypt) {
		this.scriptAngular.canDecrypt = canDecrypt;
	}	
	
}
