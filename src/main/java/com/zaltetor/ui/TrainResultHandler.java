/*
 * Main-thread handler for train search results: message 200 refreshes the list, 501 shows the
 * error-data notice, and any message cancels the loading dialog.
 */
package com.zaltetor.ui;

import android.os.Handler;
import android.os.Message;

import com.zaltetor.client.book.R;

/**
 * 结果导入
 */
class TrainResultHandler extends Handler {

	final TrainResultActivity activity;

	TrainResultHandler(TrainResultActivity aty) {
		this.activity = aty;
	}

	@Override
	public void handleMessage(Message msg) {

		if (msg.what == 200) {
			activity.refreshList();

		}
		if (msg.what == 501) {
			activity.showNotice(activity.getApplication().getResources()
					.getString(R.string.error_data));
		}
		// Runs for every what code, so an unexpected code still closes the dialog.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.cancel();
		}
	}

}
