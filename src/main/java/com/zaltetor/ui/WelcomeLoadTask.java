/*
 * Decides on the welcome screen whether to check for an update. Only on Wi-Fi does it fetch
 * version info. It answers the activity's handler with 200 plus the result, 700 when the fetch
 * fails, or 501 without Wi-Fi, without network or on any exception. Every path holds the splash
 * until at least two seconds after the activity's startTime.
 */
package com.zaltetor.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;

import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.AppUpdater;
import com.zaltetor.util.NetworkUtils;

class WelcomeLoadTask extends RequestThread {
	final WelcomeActivity activity;

	WelcomeLoadTask(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The message is created outside the try so the catch can reuse it.
		Message msg = new Message();
		try {
			Context appContext = this.activity.getApplicationContext();
			if (NetworkUtils.isNetworkAvailable(appContext)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// Any exception from these lookups or the fetch falls through to the catch, which
				// also sends 501.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					HttpResult result = AppUpdater.fetchVersionInfo();

					if (result.getCode() == 0) {
						Bundle data = new Bundle();
						data.putSerializable("ghcResult", result);
						msg.what = 200;
						msg.setData(data);

						long now = System.currentTimeMillis();
						// Example: with startTime 10000 and now 10600, the thread sleeps 1400 ms
						// so the reply lands at 12000. If two seconds have already passed, it
						// sends at once.
						if (now - activity.startTime < 2000) { // 两秒后进入主页
							long sleepTime = activity.startTime + 2000 - now;
							Thread.sleep(sleepTime);
						}
						activity.handler.sendMessage(msg);
					} else {
						long now = System.currentTimeMillis();
						if (now - activity.startTime < 2000) { // 两秒后进入主页
							long sleepTime = activity.startTime + 2000 - now;
							Thread.sleep(sleepTime);
						}
						// WelcomeHandler turns 700 into a network-error toast before entering the
						// main screen.
						msg.what = 700;
						activity.handler.sendMessage(msg);
					}

				} else {

					long now = System.currentTimeMillis();
					if (now - activity.startTime < 2000) { // 两秒后进入主页
						long sleepTime = activity.startTime + 2000 - now;
						Thread.sleep(sleepTime);
					}
					// On mobile data the update check is skipped, and 501 simply continues to the
					// main screen.
					msg.what = 501;
					activity.handler.sendMessage(msg);
				}
			} else {
				long now = System.currentTimeMillis();
				if (now - activity.startTime < 2000) { // 两秒后进入主页
					long sleepTime = activity.startTime + 2000 - now;
					Thread.sleep(sleepTime);
				}
				msg.what = 501;
				activity.handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();

			// The message may already hold what 200 and its bundle, for example when the sleep is
			// interrupted. Setting 501 overrides it, and WelcomeHandler ignores the data for 501.
			msg.what = 501;
			activity.handler.sendMessage(msg);
		}
	}
}
