/*
 * Mutable holder for an account's name, phone and email strings, with no checks; email can be set
 * but has no getter here.
 */
package com.zaltetor.model;

public class AccountInfo {
	private String name;
	private String phone;
	private String email;
	
	public void setEmail(String email) {
		this.email = email;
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
