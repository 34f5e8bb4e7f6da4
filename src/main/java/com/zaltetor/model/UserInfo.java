package com.zaltetor.model;

import java.io.Serializable;

/**
 * Remaining tickets per seat class of a train, filled from "yupiao": hardSeatCount = yz,
 * softSeatCount = rz, secondClassSeatCount = edz, firstClassSeatCount = ydz, hardBerthCount = yw,
 * softBerthCount = rw, advSoftBerthCount = gjrw, specialSeatCount = tdz, businessSeatCount = swz,
 * noSeatCount = wz.
 */
public class UserInfo implements Serializable {
	private String hardSeatCount;
	private String softSeatCount;
	private String secondClassSeatCount;
	private String firstClassSeatCount;
	private String hardBerthCount;
	private String softBerthCount;
	private String advSoftBerthCount;
	private String specialSeatCount;
	private String businessSeatCount;
	private String noSeatCount;

	public String getHardSeatCount() {
		return hardSeatCount;
	}

	public void setHardSeatCount(String hardSeatCount) {
		this.hardSeatCount = hardSeatCount;
	}

	public String getSoftSeatCount() {
		return softSeatCount;
	}

	public void setSoftSeatCount(String softSeatCount) {
		this.softSeatCount = softSeatCount;
	}

	public String getSecondClassSeatCount() {
		return secondClassSeatCount;
	}

	public void setSecondClassSeatCount(String secondClassSeatCount) {
		this.secondClassSeatCount = secondClassSeatCount;
	}

	public String getFirstClassSeatCount() {
		return firstClassSeatCount;
	}

	public void setFirstClassSeatCount(String firstClassSeatCount) {
		this.firstClassSeatCount = firstClassSeatCount;
	}

	public String getHardBerthCount() {
		return hardBerthCount;
	}

	public void setHardBerthCount(String hardBerthCount) {
		this.hardBerthCount = hardBerthCount;
	}

	public String getSoftBerthCount() {
		return softBerthCount;
	}

	public void setSoftBerthCount(String softBerthCount) {
		this.softBerthCount = softBerthCount;
	}

	public String getAdvSoftBerthCount() {
		return advSoftBerthCount;
	}

	public void setAdvSoftBerthCount(String advSoftBerthCount) {
		this.advSoftBerthCount = advSoftBerthCount;
	}

	public String getSpecialSeatCount() {
		return specialSeatCount;
	}

	public void setSpecialSeatCount(String specialSeatCount) {
		this.specialSeatCount = specialSeatCount;
	}

	public String getBusinessSeatCount() {
		return businessSeatCount;
	}

	public void setBusinessSeatCount(String businessSeatCount) {
		this.businessSeatCount = businessSeatCount;
	}

	public String getNoSeatCount() {
		return noSeatCount;
	}

	public void setNoSeatCount(String noSeatCount) {
		this.noSeatCount = noSeatCount;
	}
}
