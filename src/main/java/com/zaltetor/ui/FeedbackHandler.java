/*
 * Shows the outcome of a feedback submission on the UI thread of FeedbackActivity, choosing by
 * msg.what. It closes the activity on success and always closes the loading dialog.
 */
package com.zaltetor.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;

class FeedbackHandler extends Handler {
	final FeedbackActivity activity;

	FeedbackHandler(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		String message = "提交失败,请重试!";
		try {
			// The text under "info" replaces the default failure text. It is read before the
			// branches, so codes 501 and 200 both show it.
			message = msg.getData().getString("info");
		} catch (Exception ex) {
		}

		// Code 2 shows the no-network notice, 501 shows the returned text and keeps the screen
		// open, and 200 shows it and closes the screen.
		if (msg.what == 2) {

			Toast.makeText(activity, activity.getApplication().getResources().getString(R.string.notice_nonet), 2000).show();

		} else if (msg.what == 501) {
			Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
		} else if (msg.what == 200) {
			Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			GHCApplication.getInstance().removeActivity(activity);
			activity.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
		}
		// This runs for every code, unknown ones included, so the spinner never stays up after a
		// reply.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.cancel();
		}
		return;
	}
}
