package com.zaltetor.model;

import java.io.Serializable;

/**
 * Remaining tickets per seat class of a train, filled from "yupiao": userName = yz, password = rz,
 * city = edz, address = ydz, nickname = yw, email = rw, phone = gjrw, province = tdz, token = swz,
 * sessionId = wz.
 */
public class UserInfo implements Serializable {
	private String userName;
	private String password;
	private String city;
	private String address;
	private String nickname;
	private String email;
	private String phone;
	private String province;
	private String token;
	private String sessionId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
