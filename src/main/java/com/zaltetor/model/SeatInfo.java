package com.zaltetor.model;

import java.io.Serializable;

public class SeatInfo implements Serializable {
	private String ticketNo;

	private String seatType;

	private int count;

	/**
	 * price is a String and availability is free text; neither is parsed here.
	 */
	private String price;

	private String availability;

	/**
	 * count and remainCount are independent ints, both 0 until set. remainCount and price have
	 * setters only.
	 */
	private int remainCount;

	public String getSeatType() {
		return seatType;
	}

	public void setSeatType(String seatType) {
		this.seatType = seatType;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getAvailability() {
		return availability;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public int getCount() {
		return count;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}
}
