package com.zaltetor.model;

/**
 * One shared instance lives in GHCApplication.profile and is created when that class loads. Its
 * fields stay null, and userType stays 0, until set.
 */
public class UserProfile {
	private String username;
	
	private String realName;
	
	private String idNumber;
	
	private String phone;
	
	private String email;
	
	/**
	 * Plain int with no range check.
	 */
	private int userType;
	
	private String avatarUrl;

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	public int getUserType(){
		return userType;
	}
}
