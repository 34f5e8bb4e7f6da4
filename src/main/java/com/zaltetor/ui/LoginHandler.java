/*
 * Main-thread handler for the login request result. On message 200 with code 0 it turns the
 * returned TicketOrder into a UserProfile, saves it to the "user" preferences and sets the
 * auto-login flag. It then installs the profile as GHCApplication.profile and navigates according
 * to the activity's fromOrder, nextClass and argMap fields. A non-zero code shows the server
 * message, message 501 shows the no-network notice, and every message cancels the loading dialog.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

class LoginHandler extends Handler {
	final UCLoginActivity activity;

	LoginHandler(UCLoginActivity ucl) {
		this.activity = ucl;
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
				// A missing id is stored as an empty string, so both the profile and the saved
				// "id" entry get a non-null value.
				if (userId == null) {
					userId = "";
				}
				user.setUserId(userId);
				user.setUsername(account.getUsername());
				user.setMobile(account.getMobile());
				user.setEmail(account.getEmail());
				user.setPassword(account.getPassword());
				user.setName(account.getName());
				// Type 1 is set here, while a successful password change in ChangePasswordHandler
				// sets type 0.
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
				// commit() writes synchronously, so the saved user is on disk before the global
				// profile is replaced and navigation starts.
				editor.commit();
				
				activity.prefs.edit().putBoolean("autoLogin",
						true).commit();

				GHCApplication.profile = user;
				// Login was reached from an order flow: clear the flag, return RESULT_OK to the
				// caller and close instead of opening another screen.
				if (activity.fromOrder) {
					activity.fromOrder = false;
					activity.setResult(Activity.RESULT_OK);
					activity.overridePendingTransition(
							R.anim.anim_fragment_close_in,
							R.anim.anim_fragment_close_out);
					GHCApplication.getInstance().removeActivity(activity);
				} else if (activity.nextClass == null) {
					Intent intent = new Intent(activity, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("number", 2);
					intent.putExtras(bundle);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.anim_fragment_in,
							R.anim.anim_fragment_out);
					GHCApplication.getInstance().removeActivity(activity);
				} else {
					Intent intent = new Intent(activity, activity.nextClass);
					HashMap<String, Serializable> argMap = activity.argMap;
					// Every argMap entry is forwarded as a Serializable extra under the same key;
					// a null map starts the target with no extras.
					if (argMap != null) {
						Bundle bundle = new Bundle();

						// 将添加的Serializable实现类的对象传给下一个Activity
						Set<String> set = argMap.keySet();
						for (String key : set) {
							bundle.putSerializable(key, argMap.get(key));
						}
						intent.putExtras(bundle);
					}
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.anim_fragment_in,
							R.anim.anim_fragment_out);
				}
				// Runs after whichever of the three branches was taken.
				GHCApplication.getInstance().removeActivity(activity);
				activity.overridePendingTransition(R.anim.anim_fragment_in,
						R.anim.anim_fragment_out);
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
