/*
 * Serializable holder for a ticket search: its cities, update date, extra parameters, train list
 * and results, plus a failed flag and a force-insure map. It also carries a static map from
 * parameter keys, such as fromstationids, to Chinese labels.
 */
package com.zaltetor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询基本信息
 */
public class TicketQuery implements Serializable {
	private String zzType;

	private String updateDate;

	private String fromCity;

	private HashMap extraParams;
	private List trainList;

	/**
	 * A boxed Boolean, false until setFailed is called; it is also public, so it can be written
	 * directly.
	 */
	public Boolean failed = false;

	public ArrayList resultList;

	public HashMap forceInsure;

	public static Map paramLabels;

	{
		// This initializer block is not static, so each new TicketQuery replaces the static
		// paramLabels with a fresh map. Before the first TicketQuery is constructed, paramLabels
		// is null.
		paramLabels = new HashMap();

		paramLabels.put("fromstationids", "发站列表");
		paramLabels.put("tostationids", "到站列表");
		paramLabels.put("fromtimetypes", "出发时间列表");
		paramLabels.put("totimetypes", "到达时间列表");
		paramLabels.put("tickettypes", "车票类型列表");
		paramLabels.put("fromstoptypes", "发站类型列表");
		paramLabels.put("tostoptypes", "到站类型列表");
		paramLabels.put("traintypes", "车型列表");
	}

	public Boolean getFailed() {
		return failed;
	}

	public void setFailed(Boolean failed) {
		this.failed = failed;
	}

	/**
	 * toCity can be set but has no getter here.
	 */
	private String toCity;

	public ArrayList getResultList() {
		return resultList;
	}

	public void setResultList(ArrayList resultList) {
		this.resultList = resultList;
	}

	public HashMap getForceInsure() {
		return forceInsure;
	}

	public void setForceInsure(HashMap forceInsure) {
		this.forceInsure = forceInsure;
	}

	public void setZzType(String zzType) {
		this.zzType = zzType;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public void setFromCity(String fromCity) {
		this.fromCity = fromCity;
	}

	public void setToCity(String toCity) {
		this.toCity = toCity;
	}

	public HashMap getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(HashMap extraParams) {
		this.extraParams = extraParams;
	}

	public List getTrainList() {
		return trainList;
	}

	public void setTrainList(List trainList) {
		this.trainList = trainList;
	}
}
