package com.lorredex.agent.model;

/**
 * Query of one entity and company (tpextr: its extraction type); the queries of the other
 * branches are joined to it with UNION ALL.
 */
public class Entity {
	private String query = null;
	private String tpextr = null;

	public Entity(String company, String entity, String query, String tpextr) {
		this.query = query;
		this.tpextr = tpextr;
	}

	/**
	 * UNION ALL keeps duplicate rows from every branch; if the current query is null, the text
	 * starts with "null".
	 */
	public void makeUnion(String query) {
		this.query = this.query + " UNION ALL " + query;
	}

	public String getQuery() {
		return query;
	}

	public String getTpextr() {
		return tpextr;
	}
}
