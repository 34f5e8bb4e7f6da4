package com.zaltetor.model;

import java.io.Serializable;

public class PassengerInfo implements Serializable {
	/**
	 * The fields are public as well as having accessors, so direct writes skip the setters.
	 */
	public String name;
	public String idType;
	public String idNumber;
	public String phone;
	public String type;
	public String ticketType;
	/**
	 * Boxed Boolean that starts at false and has no accessor. A direct write can set it to null,
	 * and unboxing null throws NullPointerException.
	 */
	public Boolean selected = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTicketType() {
		return ticketType;
	}

	public void setTicketType(String ticketType) {
		this.ticketType = ticketType;
	}
}
