/*
 * Background version check for MoreActivity. It fetches version info and posts the outcome to the
 * activity's handler, which MoreUpdateHandler processes.
 */
package com.zaltetor.ui;

import android.os.Bundle;
import android.os.Message;

import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.AppUpdater;

class MoreVersionCheckTask extends RequestThread {
	final MoreActivity activity;

	MoreVersionCheckTask(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		HttpResult result = AppUpdater.fetchVersionInfo();
		Message msg = new Message();
		// Code 0 sends 200 with the whole HttpResult under "ghcResult". Any other code sends a
		// bare 501, which the handler reports as no network.
		if (result.getCode() == 0) {
			Bundle data = new Bundle();
			data.putSerializable("ghcResult", result);
			msg.what = 200;
			msg.setData(data);
			activity.handler.sendMessage(msg);
		} else {
			msg.what = 501;
			activity.handler.sendMessage(msg);
		}
	}
}
