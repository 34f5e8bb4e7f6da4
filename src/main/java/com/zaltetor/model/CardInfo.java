package com.zaltetor.model;

public class CardInfo {
	/**
	 * All four fields are Strings. expiry is not parsed or checked, and type can be set but not
	 * read back here.
	 */
	private String type;
	private String number;
	private String holder;
	private String expiry;
	public void setType(String type) {
		this.type = type;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getHolder() {
		return holder;
	}
	public void setHolder(String holder) {
		this.holder = holder;
	}
	public String getExpiry() {
		return expiry;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
}
