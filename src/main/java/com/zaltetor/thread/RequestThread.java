package com.zaltetor.thread;

import java.util.Map;

/**
 * A background request: the caller sets its parameters, then starts it.
 */
public class RequestThread extends Thread {
	protected Map params;

	public void setParams(Map params) {
		this.params = params;
	}
}
