/*
 * Thread that loads the activity's url into its WebView; the load itself is handed to the UI
 * thread.
 */
package com.zaltetor.ui;

import com.zaltetor.thread.RequestThread;

class PayTenPayLoadTask extends RequestThread {
	final PayTenPayActivity activity;

	PayTenPayLoadTask(PayTenPayActivity aty) {
		this.activity = aty;
	}

	public void run() {
		try {
			// A WebView may only be used on the thread that made it (it throws otherwise).
			activity.runOnUiThread(() -> activity.loadUrl(activity.web, activity.url));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
