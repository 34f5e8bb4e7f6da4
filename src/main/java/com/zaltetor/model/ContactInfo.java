package com.zaltetor.model;

public class ContactInfo {
	/**
	 * All fields are Strings, so a postcode such as "010020" keeps the leading zero that an int
	 * would drop.
	 */
	private String postcode;
	private String name;
	private String address;
	private String phone;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
