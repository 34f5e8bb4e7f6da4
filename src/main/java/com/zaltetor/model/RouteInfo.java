/*
 * Serializable, mutable holder for one train booking: the Train, the travel date, seat lists and
 * counts, a ticket-number map and separate fee fields. Each setter stores what it is given, and
 * each getter returns the stored object. So lists and maps are shared with the caller, not copied.
 */
package com.zaltetor.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class RouteInfo implements Serializable {
	private Train train;

	/**
	 * travelDate is stored separately from train and is not kept in step with it.
	 */
	private String travelDate;

	private List ticketCounts;

	/**
	 * The fee fields are independent floats, 0 until set; nothing here adds them up.
	 */
	private float insurePrice;

	private float ticketPrice;

	private float agentFee;

	/**
	 * alipayFee, deliveryFee and prices can be set but have no getters in this class.
	 */
	private float alipayFee;

	private float deliveryFee;

	/**
	 * totalPrice is set directly; it is not derived from ticketPrice, insurePrice, agentFee or the
	 * other fees in this class.
	 */
	private float totalPrice;

	/**
	 * seatNames, prices and seatCodes are separate raw lists; nothing here keeps them the same
	 * length or in matching order.
	 */
	private List seatNames;

	private List prices;

	private List seatCodes;

	/**
	 * A raw HashMap with no key or value types declared, so callers must cast what they read.
	 */
	private HashMap ticketNumbers;

	public Train getTrain() {
		return train;
	}

	public void setTrain(Train train) {
		this.train = train;
	}

	public String getTravelDate() {
		return travelDate;
	}

	public void setTravelDate(String travelDate) {
		this.travelDate = travelDate;
	}

	public List getTicketCounts() {
		return ticketCounts;
	}

	public void setTicketCounts(List ticketCounts) {
		this.ticketCounts = ticketCounts;
	}

	public float getInsurePrice() {
		return insurePrice;
	}

	public void setInsurePrice(float insurePrice) {
		this.insurePrice = insurePrice;
	}

	public float getTicketPrice() {
		return ticketPrice;
	}

	public void setTicketPrice(float ticketPrice) {
		this.ticketPrice = ticketPrice;
	}

	public float getAgentFee() {
		return agentFee;
	}

	public void setAgentFee(float agentFee) {
		this.agentFee = agentFee;
	}

	public void setAlipayFee(float alipayFee) {
		this.alipayFee = alipayFee;
	}

	public void setDeliveryFee(float deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public void setTotalPrice(float totalPrice) {
		this.totalPrice = totalPrice;
	}

	public float getTotalPrice() {
		return totalPrice;
	}

	public List getSeatNames() {
		return seatNames;
	}

	public void setSeatNames(List seatNames) {
		this.seatNames = seatNames;
	}

	public void setPrices(List prices) {
		this.prices = prices;
	}

	public List getSeatCodes() {
		return seatCodes;
	}

	public void setSeatCodes(List seatCodes) {
		this.seatCodes = seatCodes;
	}

	public HashMap getTicketNumbers() {
		return ticketNumbers;
	}

	public void setTicketNumbers(HashMap ticketNumbers) {
		this.ticketNumbers = ticketNumbers;
	}

}
