package com.lorredex.agent.types;

/**
 * Plain record of a query and its schedule, as read and written in JSON; canDecrypt defaults to false.
 */
public class Query {
	/**
	 * Boxed Integers, so an absent id or scheduleId stays null rather than 0.
	 */
	public Integer id			= null;
	public Integer scheduleId	= null;
	public String name			= null;
	public String query			= null;
	public String executionMode	= null;
	public boolean canDecrypt	= false;
}
