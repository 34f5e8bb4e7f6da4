package com.zaltetor.model;

import java.io.Serializable;

/**
 * Every field is a String, including the flags and the times, so values are stored as given and are
 * not parsed or checked here.
 */
public class TicketOrder implements Serializable{
	private String id;
	private String username;
	private String mobile;
	private String email;
	private String password;
	private String name;
	private String type;
	private String isUnion;
	private String isValidate;
	private String lastLogin;
	private String remark;
	private String status;
	private String addTime;
	private String modTime;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	/**
	 * email has a getter but no setter in this class.
	 */
	public String getEmail() {
		return email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() { 
		return password;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() { 
		return name;
	}
	/**
	 * type, isUnion, isValidate, lastLogin, remark, status, addTime and modTime are set
	 * through this class but have no getters here.
	 */
	public void setType(String type) {
		this.type = type;
	}
	public void setIsUnion(String isUnion) {
		this.isUnion = isUnion;
	}
	public void setIsValidate(String isValidate) {
		this.isValidate = isValidate;
	}
	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public void setModTime(String modTime) {
		this.modTime = modTime;
	}	
	
}
