package com.zaltetor.model;

import java.io.Serializable;

/**
 * Every field is a String, including price and the times, so values are stored as given and are
 * not parsed or checked here.
 */
public class TicketOrder implements Serializable{
	private String orderNo;
	private String passengerName;
	private String idNumber;
	private String seatType;
	private String price;
	private String fromStation;
	private String toStation;
	private String departTime;
	private String arriveTime;
	private String trainNo;
	private String seatNo;
	private String coachNo;
	private String status;
	private String payTime;
	
	public String getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	public String getPassengerName() {
		return passengerName;
	}
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	public String getIdNumber() {
		return idNumber;
	}
	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
	/**
	 * seatType has a getter but no setter in this class.
	 */
	public String getSeatType() {
		return seatType;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getPrice() { 
		return price;
	}
	public void setFromStation(String fromStation) {
		this.fromStation = fromStation;
	}
	public String getFromStation() { 
		return fromStation;
	}
	/**
	 * toStation, departTime, arriveTime, trainNo, seatNo, coachNo, status and payTime are set
	 * through this class but have no getters here.
	 */
	public void setToStation(String toStation) {
		this.toStation = toStation;
	}
	public void setDepartTime(String departTime) {
		this.departTime = departTime;
	}
	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}
	public void setTrainNo(String trainNo) {
		this.trainNo = trainNo;
	}
	public void setSeatNo(String seatNo) {
		this.seatNo = seatNo;
	}
	public void setCoachNo(String coachNo) {
		this.coachNo = coachNo;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}	
	
}
