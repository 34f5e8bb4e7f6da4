package com.zaltetor.model;

import java.io.Serializable;
import java.util.List;

public class TrainQuery implements Serializable {
	/**
	 * trainNo, seatClass and passengerType can be set but not read back through this class.
	 */
	private String trainNo;

	private String orderId;

	private String contactPhone;

	private String contactName;

	/**
	 * Defaults to "1" and has no setter, so every query carries this value.
	 */
	private String version = "1";
	private RouteInfo fromInfo;
	private RouteInfo toInfo;
	/**
	 * The int fields are 0 until set. No setter checks its range, and minCount is not compared
	 * with maxCount.
	 */
	private int pageSize;
	private int offset;
	private int seatClass;
	private String passengerType;
	/**
	 * Stores the list passed in, and getPassengers returns that same list, not a copy.
	 */
	private List passengers;
	/**
	 * createTime and statusText are plain strings and are not parsed or compared here.
	 */
	private String createTime;
	private String statusText;
	private int maxCount;
	private int minCount;

	public String getVersion() {
		return version;
	}

	public void setPassengers(List passengers) {
		this.passengers = passengers;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setFromInfo(RouteInfo fromInfo) {
		this.fromInfo = fromInfo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setToInfo(RouteInfo toInfo) {
		this.toInfo = toInfo;
	}

	public void setSeatClass(int seatClass) {
		this.seatClass = seatClass;
	}

	public List getPassengers() {
		return passengers;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setMaxCount(int max) {
		this.maxCount = max;
	}

	public String getContactName() {
		return contactName;
	}

	public void setPassengerType(String passengerType) {
		this.passengerType = passengerType;
	}

	public void setMinCount(int min) {
		this.minCount = min;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setTrainNo(String trainNo) {

		this.trainNo = trainNo;
	}

	public String getStatusText() {
		return statusText;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public int getMinCount() {
		return minCount;
	}

	public RouteInfo getFromInfo() {
		return fromInfo;
	}

	public RouteInfo getToInfo() {
		return toInfo;
	}

	/** What is bought, for the payment request: the train and its stations. */
	public String getSubject() {
		Train train = fromInfo.getTrain();
		return train.getTrainCode() + " " + train.getFromStationName() + "-" + train.getToStationName();
	}

	/** The order's details for the payment request: travel date, seats and contact. */
	public String getBody() {
		return fromInfo.getTravelDate() + " " + fromInfo.getSeatNames() + " " + contactName;
	}
}
