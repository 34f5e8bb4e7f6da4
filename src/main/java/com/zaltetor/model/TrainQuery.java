package com.zaltetor.model;

import java.io.Serializable;
import java.util.List;

public class TrainQuery implements Serializable {
	/**
	 * updateTime, status and backupPhone can be set but not read back through this class.
	 */
	private String updateTime;

	private String orderId;

	private String contactPhone;

	private String contactName;

	/**
	 * Defaults to "1" and has no setter, so every query carries this value.
	 */
	private String force = "1";
	private RouteInfo expectInfo;
	private RouteInfo realInfo;
	/**
	 * The int fields are 0 until set. No setter checks its range.
	 */
	private int insureIndex;
	private int deliveryStatus;
	private int status;
	private String backupPhone;
	/**
	 * Stores the list passed in, and getPassengers returns that same list, not a copy.
	 */
	private List passengers;
	/**
	 * createTime and statusText are plain strings and are not parsed or compared here.
	 */
	private String createTime;
	private String statusText;
	private int payStatus;
	private int ticketStatus;

	public String getForce() {
		return force;
	}

	public void setPassengers(List passengers) {
		this.passengers = passengers;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setExpectInfo(RouteInfo expectInfo) {
		this.expectInfo = expectInfo;
	}

	public void setInsureIndex(int insureIndex) {
		this.insureIndex = insureIndex;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setRealInfo(RouteInfo realInfo) {
		this.realInfo = realInfo;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List getPassengers() {
		return passengers;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public String getContactName() {
		return contactName;
	}

	public void setBackupPhone(String backupPhone) {
		this.backupPhone = backupPhone;
	}

	public void setTicketStatus(int ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public int getInsureIndex() {
		return insureIndex;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setUpdateTime(String updateTime) {

		this.updateTime = updateTime;
	}

	public String getStatusText() {
		return statusText;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public int getTicketStatus() {
		return ticketStatus;
	}

	public RouteInfo getExpectInfo() {
		return expectInfo;
	}

	public RouteInfo getRealInfo() {
		return realInfo;
	}

	/** What is bought, for the payment request: the train and its stations. */
	public String getSubject() {
		Train train = expectInfo.getTrain();
		return train.getTrainCode() + " " + train.getFromStationName() + "-" + train.getToStationName();
	}

	/** The order's details for the payment request: travel date, seats and contact. */
	public String getBody() {
		return expectInfo.getTravelDate() + " " + expectInfo.getSeatNames() + " " + contactName;
	}
}
