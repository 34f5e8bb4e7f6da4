package com.zaltetor.model;

import java.io.Serializable;

public class SeatInfo implements Serializable {
	private String idNumber;

	private String id;

	private int idCardType;

	/**
	 * userId is a String and name is free text; neither is parsed here.
	 */
	private String userId;

	private String name;

	/**
	 * idCardType and insuranceCount are independent ints, both 0 until set. insuranceCount and userId have
	 * setters only.
	 */
	private int insuranceCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdCardType(int idCardType) {
		this.idCardType = idCardType;
	}

	public String getName() {
		return name;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setInsuranceCount(int insuranceCount) {
		this.insuranceCount = insuranceCount;
	}

	public int getIdCardType() {
		return idCardType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
}
