package com.zaltetor.model;

import java.io.Serializable;

public class SeatInfo implements Serializable {
	private String idNumber;

	private String seatType;

	private int idCardType;

	/**
	 * price is a String and name is free text; neither is parsed here.
	 */
	private String price;

	private String name;

	/**
	 * idCardType and remainCount are independent ints, both 0 until set. remainCount and price have
	 * setters only.
	 */
	private int remainCount;

	public String getSeatType() {
		return seatType;
	}

	public void setSeatType(String seatType) {
		this.seatType = seatType;
	}

	public void setIdCardType(int idCardType) {
		this.idCardType = idCardType;
	}

	public String getName() {
		return name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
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
