/*
 * Mutable holder for a user's id, username, mobile, email, password, name and int user type, with
 * a getter and setter for each. GHCApplication keeps a shared instance in its static profile
 * field.
 */
package com.zaltetor.model;

public class UserProfile {
	private String userId;
	
	private String username;
	
	private String mobile;
	
	private String email;
	
	private String password;
	
	/**
	 * userType is 0 until set; the strings are null until set and are stored as given, without
	 * checks.
	 */
	private int userType;
	
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public int getUserType(){
		return userType;
	}
}
