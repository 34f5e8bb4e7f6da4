/*
 * Mutable holder for four strings, with no checks or parsing. type can only be set; queryType,
 * query and expiry each have a getter and a setter.
 */
package com.zaltetor.model;

public class CardInfo {
	private String type;
	private String queryType;
	private String query;
	private String expiry;
	public void setType(String type) {
		this.type = type;
	}
	public String getQueryType() {
		return queryType;
	}
	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getExpiry() {
		return expiry;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
}
