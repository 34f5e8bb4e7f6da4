/*
 * Serializable holder for a response's int code, message and untyped data.
 */
package com.zaltetor.model;

import java.io.Serializable;

public class HttpResult implements Serializable{
	int code;
	/**
	 * This default text, kept until setMessage is called, says the network is unstable and to
	 * retry later.
	 */
	String message = "网络不稳定,您可以稍后重试!";
	Object data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}



}
