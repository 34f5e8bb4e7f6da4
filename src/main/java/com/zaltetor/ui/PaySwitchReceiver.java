/*
 * Broadcast receiver for PaySwitchActivity that starts payByAlipay once a broadcast names the
 * expected package.
 */
package com.zaltetor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class PaySwitchReceiver extends BroadcastReceiver {
	final PaySwitchActivity activity;

	PaySwitchReceiver(PaySwitchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// TextUtils.equals is false for a null data string, so broadcasts without data or for
		// other packages are ignored.
		if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) {
			activity.payByAlipay();
		}
	}
}
