/*
 * Main-thread handler for the login result on the untitled login screen. It performs the same
 * success steps as LoginHandler: it copies the returned TicketOrder into a UserProfile, saves it
 * to the "user" preferences with the auto-login flag and sets GHCApplication.profile. Unlike
 * LoginHandler it starts no screen and removes no activity, so the user stays here. Other codes
 * show the server message, 501 shows the no-network notice, and every message cancels the loading
 * dialog.
 */
package com.zaltetor.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.UserProfile;

class NoTitleLoginHandler extends Handler {
	final UCLoginActivityNoTitle activity;

	NoTitleLoginHandler(UCLoginActivityNoTitle ucln) {
		this.activity = ucln;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 200) {
			Bundle bds = msg.getData();
			HttpResult ghc = (HttpResult) bds
					.getSerializable("ghcResult");
			if (ghc.getCode() == 0) {
				TicketOrder account = (TicketOrder) ghc.getData();
				UserProfile user = new UserProfile();
				String userId = account.getId();
				// A null id becomes an empty string, so the stored "id" value is never null.
				if (userId == null) {
					userId = "";
				}
				user.setUserId(userId);
				user.setUsername(account.getUsername());
				user.setMobile(account.getMobile());
				user.setEmail(account.getEmail());
				user.setPassword(account.getPassword());
				user.setName(account.getName());
				user.setUserType(1);
				SharedPreferences sp = activity.getSharedPreferences(
						"user", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("id", user.getUserId());
				editor.putString("username", user.getUsername());
				editor.putString("mobile", user.getMobile());
				editor.putString("email", user.getEmail());
				editor.putString("password", user.getPassword());
				editor.putString("name", user.getName());
				editor.putInt("islogin", 1);
				// Synchronous commit: the preference file is written before the global profile is
				// replaced below.
				editor.commit();
				
				activity.prefs.edit().putBoolean("autoLogin",
						true).commit();

				GHCApplication.profile = user;

			} else {
				Toast.makeText(activity, ghc.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		} else if (msg.what == 501) {
			Toast.makeText(
					activity,
					activity.getApplication().getResources()
							.getString(R.string.notice_nonet),
					Toast.LENGTH_SHORT).show();
		}
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.cancel();
		}
	}

}
