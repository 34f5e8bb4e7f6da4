/*
 * Reports an order to the account service from a RequestThread subclass, sending the order id, the
 * current profile's user id, and the given push user and channel ids. It acts only when errorCode
 * is 0 and the profile's user type is 1. A reply with code 200 sets the bound flag through
 * AppPrefs; any other code shows the server's message in a long toast.
 */
package com.zaltetor.util;

import android.content.Context;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;

class BaiduInsertTask extends RequestThread {
	private final Context context;
	private final int errorCode;
	private final String orderId;
	private final String pushUserId;
	private final String channelId;

	BaiduInsertTask(int errorCode, String orderId, String pushUserId,
			String channelId, Context context) {
		this.errorCode = errorCode;
		this.orderId = orderId;
		this.pushUserId = pushUserId;
		this.channelId = channelId;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			int userType = GHCApplication.profile.getUserType();
			// Any other errorCode or user type makes run() do nothing, so the bound flag keeps its
			// previous value.
			if (errorCode == 0 && userType == 1) {
				String url = "http://account.railtrip.example/phoneapp/app_baidu_insert_table?orderid=" + orderId
						+ "&userID=" + GHCApplication.profile.getUserId()
						+ "&bUserID=" + pushUserId + "&bChannelID="
						+ channelId + "&source=1&isdev=1";
				String respStr = HttpRequest.get(url)
						.header("LANG", "zh_CN").prepare()
						.setFollowRedirects(true).setTimeout(15000)
						.readBody("UTF-8");
				HttpResult result = ResponseParser.parseStatusResult(respStr);
				if (result.getCode() == 200) {
					AppPrefs.setBound(context, true);
				} else {
					Toast.makeText(context, result.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			// Network or parse failures are only printed; no toast is shown and the bound flag is
			// left unchanged.
			e.printStackTrace();
		}
	}

}
