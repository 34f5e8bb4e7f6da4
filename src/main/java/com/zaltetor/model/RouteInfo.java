package com.zaltetor.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Holds references only. Each list and map getter returns the stored object itself, so changes
 * made through it show up here.
 */
public class RouteInfo implements Serializable {
	private Train train;

	/**
	 * trainNo is stored separately from train and is not kept in step with it.
	 */
	private String trainNo;

	private List seatTypes;

	/**
	 * Prices are floats, so amounts round to float precision; 0.1F, for example, is not exactly
	 * 0.1.
	 */
	private float startPrice;

	private float endPrice;

	private float midPrice;

	/**
	 * totalDistance, duration and timeList can be set but have no getters in this class.
	 */
	private float totalDistance;

	private float duration;

	private float speed;

	private List priceList;

	private List timeList;

	private List stopList;

	private HashMap seatPriceMap;

	public Train getTrain() {
		return train;
	}

	public void setTrain(Train train) {
		this.train = train;
	}

	public String getTrainNo() {
		return trainNo;
	}

	public void setTrainNo(String trainNo) {
		this.trainNo = trainNo;
	}

	public List getSeatTypes() {
		return seatTypes;
	}

	public void setSeatTypes(List seatTypes) {
		this.seatTypes = seatTypes;
	}

	public float getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(float startPrice) {
		this.startPrice = startPrice;
	}

	public float getEndPrice() {
		return endPrice;
	}

	public void setEndPrice(float endPrice) {
		this.endPrice = endPrice;
	}

	public float getMidPrice() {
		return midPrice;
	}

	public void setMidPrice(float midPrice) {
		this.midPrice = midPrice;
	}

	public void setTotalDistance(float totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	public List getPriceList() {
		return priceList;
	}

	public void setPriceList(List priceList) {
		this.priceList = priceList;
	}

	public void setTimeList(List timeList) {
		this.timeList = timeList;
	}

	public List getStopList() {
		return stopList;
	}

	public void setStopList(List stopList) {
		this.stopList = stopList;
	}

	public HashMap getSeatPriceMap() {
		return seatPriceMap;
	}

	public void setSeatPriceMap(HashMap seatPriceMap) {
		this.seatPriceMap = seatPriceMap;
	}

}
