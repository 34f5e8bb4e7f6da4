/*
 * Serializable record of one train between two stations. It holds the train code, station names
 * and times, numeric times and durations, distance and stop number, prices, one float fare per
 * seat kind, and attached info, filters and a list of trains. Only some fields have getters; the
 * rest are written through setters and read back only through toString. TrainComparator sorts by
 * sFromTime, sToTime, totalPrice and spanMinute, so its orderings depend on those four getters.
 */
package com.zaltetor.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class Train implements Serializable {
	/**
	 * The string fields start as "" rather than null, so getters and toString give an empty string
	 * until set. remark is the exception and starts as null.
	 */
	private String trainCode = "";
	private String fromStationName = "";
	private String fromTime="";
	private boolean first;
	private boolean last;
	private String toStationName = "";
	private String toTime="";
	/**
	 * sFromTime and sToTime are the int forms that TrainComparator compares for sort types 1 to 4,
	 * while fromTime and toTime are the display strings. Nothing here keeps the two forms in step.
	 */
	private int sFromTime;
	private int sToTime;
	private int trainType;
	private String trainTypeDesc = "";
	private String spanTime = "";
	private String sumTime = "";
	private String runTime = "";
	private String betweenTime = "";
	private String totalTime = "";
	/**
	 * spanMinute is the key for sort types 7 and 8. runtimeMinute, nextDay, totalMinute,
	 * betweenMinute and sumMinute have setters only.
	 */
	private int spanMinute;
	private int runtimeMinute;
	private int nextDay;
	private int totalMinute;
	private int betweenMinute;
	private int sumMinute;
	/**
	 * distance, sumDistance and stopNo have no getters; they show only in toString.
	 */
	private int distance;
	private int sumDistance;
	private int stopNo; 
	private String arriveDayName = "";
	/**
	 * minPrice and totalPrice are ints, while the seat fares below are floats. totalPrice is the
	 * key for sort types 5 and 6 and is not computed from the fares.
	 */
	private int minPrice;
	private int totalPrice;
	/**
	 * Each fare is a float that stays 0.0 until set, so a zero fare looks the same as one never
	 * filled. The upper and middle berth fares and businessSeat have setters only.
	 */
	private float hardSeat;// yz 硬座
	private float softSeat;// rz 软座
	private float hardBerthUpper;// yws 硬卧上
	private float hardBerthMiddle;// ywz 硬卧中
	private float hardBerthLower;// ywx 硬卧下
	private float softBerthUpper;// rws 软卧上
	private float softBerthLower;// rwx 软卧下
	private float advSoftBerthUpper;//gjrws 高级软卧上
	private float advSoftBerthLower;// gjrwx 高级软卧下
	private float firstClassSeat;// ydz 一等座
	private float secondClassSeat;// edz 二等座
	private float specialSeat;// tdz 特等座
	private float businessSeat;// swz 商务座
	private String remark; 
	/**
	 * allFromStation and allToStation have no setter or getter, so within this class they keep "";
	 * toString still prints them.
	 */
	private String allFromStation = "";   
	private String allToStation = "";
	/**
	 * ticketInfo, filters, discountMap and trains are stored as the references given, not copied.
	 */
	private UserInfo ticketInfo;
	private HashMap filters;
	/**
	 * discountMap is the one field that toString leaves out.
	 */
	private HashMap discountMap;
	private List trains;
	public HashMap getDiscountMap() {
		return discountMap;
	}

	public void setDiscountMap(HashMap discountMap) {
		this.discountMap = discountMap;
	}

	public String getTrainCode() {
		return trainCode;
	}

	public void setTrainCode(String trainCode) {
		this.trainCode = trainCode;
	}

	public String getFromStationName() {
		return fromStationName;
	}

	public void setFromStationName(String fromStationName) {
		this.fromStationName = fromStationName;
	}

	public String getFromTime() {
		return fromTime;
	}

	public void setFromTime(String fromTime) {
		this.fromTime = fromTime;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public String getToStationName() {
		return toStationName;
	}

	public void setToStationName(String toStationName) {
		this.toStationName = toStationName;
	}

	public String getToTime() {
		return toTime;
	}

	public void setToTime(String toTime) {
		this.toTime = toTime;
	}

	public int getSFromTime() {
		return sFromTime;
	}

	public void setSFromTime(int sFromTime) {
		this.sFromTime = sFromTime;
	}

	public int getSToTime() {
		return sToTime;
	}

	public void setSToTime(int sToTime) {
		this.sToTime = sToTime;
	}

	/**
	 * trainType and trainTypeDesc can be written but are read back only through toString.
	 */
	public void setTrainType(int trainType) {
		this.trainType = trainType;
	}

	public void setTrainTypeDesc(String trainTypeDesc) {
		this.trainTypeDesc = trainTypeDesc;
	}

	public String getSpanTime() {
		return spanTime;
	}

	public void setSpanTime(String spanTime) {
		this.spanTime = spanTime;
	}

	public int getSpanMinute() {
		return spanMinute;
	}

	public void setSpanMinute(int spanMinute) {
		this.spanMinute = spanMinute;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setStopNo(int stopNo) {
		this.stopNo = stopNo;
	}

	public void setArriveDayName(String arriveDayName) {
		this.arriveDayName = arriveDayName;
	}

	public void setMinPrice(int minPrice) {
		this.minPrice = minPrice;
	}

	public int getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(int totalPrice) {
		this.totalPrice = totalPrice;
	}

	public float getHardSeat() {
		return hardSeat;
	}

	public void setHardSeat(float hardSeat) {
		this.hardSeat = hardSeat;
	}

	public float getSoftSeat() {
		return softSeat;
	}

	public void setSoftSeat(float softSeat) {
		this.softSeat = softSeat;
	}

	public void setHardBerthUpper(float hardBerthUpper) {
		this.hardBerthUpper = hardBerthUpper;
	}

	public void setHardBerthMiddle(float hardBerthMiddle) {
		this.hardBerthMiddle = hardBerthMiddle;
	}

	public float getHardBerthLower() {
		return hardBerthLower;
	}

	public void setHardBerthLower(float hardBerthLower) {
		this.hardBerthLower = hardBerthLower;
	}

	public void setSoftBerthUpper(float softBerthUpper) {
		this.softBerthUpper = softBerthUpper;
	}

	public float getSoftBerthLower() {
		return softBerthLower;
	}

	public void setSoftBerthLower(float softBerthLower) {
		this.softBerthLower = softBerthLower;
	}

	public void setAdvSoftBerthUpper(float advSoftBerthUpper) {
		this.advSoftBerthUpper = advSoftBerthUpper;
	}

	public float getAdvSoftBerthLower() {
		return advSoftBerthLower;
	}

	public void setAdvSoftBerthLower(float advSoftBerthLower) {
		this.advSoftBerthLower = advSoftBerthLower;
	}

	public float getFirstClassSeat() {
		return firstClassSeat;
	}

	public void setFirstClassSeat(float firstClassSeat) {
		this.firstClassSeat = firstClassSeat;
	}

	public float getSecondClassSeat() {
		return secondClassSeat;
	}

	public void setSecondClassSeat(float secondClassSeat) {
		this.secondClassSeat = secondClassSeat;
	}

	public float getSpecialSeat() {
		return specialSeat;
	}

	public void setSpecialSeat(float specialSeat) {
		this.specialSeat = specialSeat;
	}

	public void setBusinessSeat(float businessSeat) {
		this.businessSeat = businessSeat;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public HashMap getFilters() {
		return filters;
	}

	public void setFilters(HashMap filters) {
		this.filters = filters;
	}

	@Override
	public String toString() {
		// Fare fields print under short labels (yz, rz and so on) and ticketInfo prints under
		// yupiao, not under their field names. filters, trains and ticketInfo print through their
		// own toString. An unset remark prints as "null".
		return "Train [trainCode=" + trainCode + ", fromStationName="
				+ fromStationName + ", fromTime=" + fromTime + ", isFirst="
				+ first + ", isLast=" + last + ", toStationName="
				+ toStationName + ", toTime=" + toTime + ", sFromTime="
				+ sFromTime + ", sToTime=" + sToTime + ", trainType="
				+ trainType + ", trainTypeDesc=" + trainTypeDesc
				+ ", spanTime=" + spanTime + ", sumTime=" + sumTime
				+ ", runTime=" + runTime + ", betweenTime=" + betweenTime
				+ ", totalTime=" + totalTime + ", spanMinute=" + spanMinute
				+ ", runtimeMinute=" + runtimeMinute + ", nextDay=" + nextDay
				+ ", totalMinute=" + totalMinute + ", betweenMinute="
				+ betweenMinute + ", sumMinute=" + sumMinute + ", distance="
				+ distance + ", sumDistance=" + sumDistance + ", stopNo="
				+ stopNo + ", arriveDayName=" + arriveDayName + ", minPrice="
				+ minPrice + ", totalPrice=" + totalPrice + ", yz=" + hardSeat
				+ ", rz=" + softSeat + ", yws=" + hardBerthUpper + ", ywz="
				+ hardBerthMiddle + ", ywx=" + hardBerthLower + ", rws="
				+ softBerthUpper + ", rwx=" + softBerthLower + ", gjrws="
				+ advSoftBerthUpper + ", gjrwx=" + advSoftBerthLower
				+ ", ydz=" + firstClassSeat + ", edz=" + secondClassSeat
				+ ", tdz=" + specialSeat + ", swz=" + businessSeat + ", remark="
				+ remark + ", allFromStation=" + allFromStation
				+ ", allToStation=" + allToStation + ", yupiao=" + ticketInfo
				+ ", filters=" + filters + ", trains=" + trains + "]";
	}

	public UserInfo getTicketInfo() {
		return ticketInfo;
	}

	public void setTicketInfo(UserInfo ticketInfo) {
		this.ticketInfo = ticketInfo;
	}

	/**
	 * Writes the same sFromTime field as setSFromTime, so whichever of the two is called last
	 * wins.
	 */
	public void setSFromTimeAlt(int sFromTime) {
		this.sFromTime = sFromTime;
	}

	public void setTrains(List trains) {
		this.trains = trains;
	}

	/**
	 * sumTime, runTime, betweenTime and totalTime are display strings with setters only. The
	 * minute counts set below are separate ints and are not derived from them.
	 */
	public void setSumTime(String sumTime) {
		this.sumTime = sumTime;
	}

	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}

	public void setBetweenTime(String betweenTime) {
		this.betweenTime = betweenTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public void setRuntimeMinute(int runtimeMinute) {
		this.runtimeMinute = runtimeMinute;
	}

	public void setNextDay(int nextDay) {
		this.nextDay = nextDay;
	}

	public void setTotalMinute(int totalMinute) {
		this.totalMinute = totalMinute;
	}

	public void setBetweenMinute(int betweenMinute) {
		this.betweenMinute = betweenMinute;
	}

	public void setSumMinute(int sumMinute) {
		this.sumMinute = sumMinute;
	}

	public void setSumDistance(int sumDistance) {
		this.sumDistance = sumDistance;
	}
}
