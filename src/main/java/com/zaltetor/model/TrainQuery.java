package com.zaltetor.model;

import java.io.Serializable;
import java.util.List;

public class TrainQuery implements Serializable {
	/**
	 * trainNo, seatClass and passengerType can be set but not read back through this class.
	 */
	private String trainNo;

	private String fromStation;

	private String toStation;

	private String departDate;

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
	 * Stores the list passed in, and getTrainList returns that same list, not a copy.
	 */
	private List trainList;
	/**
	 * startTime and endTime are plain strings and are not parsed or compared here.
	 */
	private String startTime;
	private String endTime;
	private int maxCount;
	private int minCount;

	public String getVersion() {
		return version;
	}

	public void setTrainList(List trainList) {
		this.trainList = trainList;
	}

	public void setFromStation(String fromStation) {
		this.fromStation = fromStation;
	}

	public void setFromInfo(RouteInfo fromInfo) {
		this.fromInfo = fromInfo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getFromStation() {
		return fromStation;
	}

	public void setDepartDate(String departDate) {
		this.departDate = departDate;
	}

	public void setToInfo(RouteInfo toInfo) {
		this.toInfo = toInfo;
	}

	public void setSeatClass(int seatClass) {
		this.seatClass = seatClass;
	}

	public List getTrainList() {
		return trainList;
	}

	public void setToStation(String toStation) {
		this.toStation = toStation;
	}

	public void setMaxCount(int max) {
		this.maxCount = max;
	}

	public String getDepartDate() {
		return departDate;
	}

	public void setPassengerType(String passengerType) {
		this.passengerType = passengerType;
	}

	public void setMinCount(int min) {
		this.minCount = min;
	}

	public String getToStation() {
		return toStation;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setTrainNo(String trainNo) {

		this.trainNo = trainNo;
	}

	public String getEndTime() {
		return endTime;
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
		return fromInfo.getTrainNo() + " " + fromInfo.getPriceList() + " " + departDate;
	}
}
