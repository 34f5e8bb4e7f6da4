/*
 * Reports the password-reset request's outcome on UCResetActivity's UI thread. Code 200 carries an
 * HttpResult under "ghcResult" and 501 means no network. The loading dialog is always cancelled.
 */
package com.zaltetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;

class ResetPasswordHandler extends Handler {
	final UCResetActivity activity;

	ResetPasswordHandler(UCResetActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 200) {
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("ghcResult");
			// Result code 0 shows the success notice and closes the reset screen through the
			// application's activity list. Any other code shows the server's message and keeps the
			// screen open for another try.
			if (result.getCode() == 0) {
				Intent intent = new Intent(activity, UCLoginActivity.class);
				Toast.makeText(activity, activity.getApplication().getResources().getString(R.string.notice_reset_success), Toast.LENGTH_SHORT).show();
				GHCApplication.getInstance().removeActivity(activity);
			} else {
				Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (msg.what == 501) {
			Toast.makeText(activity, activity.getApplication().getResources().getString(R.string.notice_nonet), Toast.LENGTH_SHORT).show();
		}
		// This runs after either branch and for unknown codes, so the spinner never stays up.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.cancel();
		}
	}
}
