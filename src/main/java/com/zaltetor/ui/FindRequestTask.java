package com.zaltetor.ui;

import android.os.Bundle;
import android.os.Message;

import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.PassportClient;

/**
 * Sends the find-password request of UCFindActivity and hands the reply to its handler: 200 with
 * the result, 501 when the request failed.
 */
class FindRequestTask extends RequestThread {
	final UCFindActivity activity;

	FindRequestTask(UCFindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Message message = new Message();
		try {
			HttpResult result = new PassportClient().resetPassword((String) params.get("username"),
					(String) params.get("mobile"));
			Bundle data = new Bundle();
			data.putSerializable("ghcResult", result);
			message.setData(data);
			message.what = 200;
		} catch (Exception e) {
			message.what = 501;
		}
		activity.handler.sendMessage(message);
	}
}
