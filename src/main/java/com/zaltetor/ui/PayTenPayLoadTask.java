package com.zaltetor.ui;

import com.zaltetor.thread.RequestThread;

class PayTenPayLoadTask extends RequestThread {
	final PayTenPayActivity activity;

	PayTenPayLoadTask(PayTenPayActivity aty) {
		this.activity = aty;
	}

	public void run() {
		try {
			activity.loadUrl(activity.web, activity.url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
