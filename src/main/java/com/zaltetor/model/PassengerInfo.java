/*
 * Serializable record whose fields are public and can also be reached through getters and setters.
 * no, name, the times, stay and distance are all strings, stored as given and not parsed.
 */
package com.zaltetor.model;

import java.io.Serializable;

public class PassengerInfo implements Serializable {
	public String no;
	public String name;
	public String stopTime;
	public String startTime;
	public String stayMinute;
	public String distance;
	/**
	 * A boxed Boolean set to false, so it reads false until assigned. It has no accessor and is
	 * used through the public field.
	 */
	public Boolean selected = false;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStayMinute() {
		return stayMinute;
	}

	public void setStayMinute(String stayMinute) {
		this.stayMinute = stayMinute;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
