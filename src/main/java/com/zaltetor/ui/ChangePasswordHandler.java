/*
 * Main-thread handler for the change-password request result. Message 200 carries an HttpResult
 * under "ghcResult". Code 0 sets the global profile to user type 0, opens the login screen, shows
 * the server message and removes this activity through GHCApplication; any other code only shows
 * the message. Message 501 shows the no-network notice.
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

class ChangePasswordHandler extends Handler {
	final UCChangePasswordActivity activity;

	ChangePasswordHandler(UCChangePasswordActivity ucc) {
		this.activity = ucc;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 200) {
			Bundle bds = msg.getData();
			HttpResult ghc = (HttpResult) bds
					.getSerializable("ghcResult");
			if (ghc.getCode() == 0) {
				GHCApplication.profile.setUserType(0);
				
				Intent intent = new Intent(activity,
						UCLoginActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.anim_fragment_in,
						R.anim.anim_fragment_out);
				
				Toast.makeText(activity, ghc.getMessage(), Toast.LENGTH_SHORT).show();
								
				GHCApplication.getInstance().removeActivity(activity);
			} else {
				Toast.makeText(activity, ghc.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (msg.what == 501) {
			Toast.makeText(
					activity,
					activity.getApplication().getResources()
							.getString(R.string.notice_nonet),
					Toast.LENGTH_SHORT).show();
		}
		// Runs for every message, including unknown what codes, so any reply closes the loading
		// dialog.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.cancel();
		}
	}

}
