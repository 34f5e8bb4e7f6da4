package com.zaltetor.model;

public class ContactInfo {
	/**
	 * All fields are Strings, so a version such as "02.1" keeps the leading zero that an int
	 * would drop.
	 */
	private String version;
	private String message;
	private String label;
	private String url;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
