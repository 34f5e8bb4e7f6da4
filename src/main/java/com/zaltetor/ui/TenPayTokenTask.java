/*
 * Background request for a payment token id for the current order. It posts the same form body as
 * AlipayOrderTask, parses a non-empty XML reply into a map, and reads token_id and err_info from
 * it. A token of at least 32 characters becomes message 551. A missing or shorter token, or any
 * exception, becomes message 550 with an error text, which PaySwitchHandler shows as an alert.
 */
package com.zaltetor.ui;

import android.os.Message;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.XmlParser;

import java.util.HashMap;

class TenPayTokenTask extends RequestThread {
	final PaySwitchActivity activity;
	TenPayTokenTask(PaySwitchActivity aty) {
		this.activity = aty;
	}

	public void run() {
		StringBuffer requestInfoStr = new StringBuffer();
		requestInfoStr.append("orderid=");
		requestInfoStr.append(activity.order.getOrderId());
		
		requestInfoStr.append("&userid=");
		requestInfoStr.append(GHCApplication.profile.getUserId());
		
		requestInfoStr.append("&username=");
		requestInfoStr.append("YOUR_USERNAME");

		requestInfoStr.append("&pwd=");
		requestInfoStr.append("YOUR_PASSWORD");

		Message message = new Message();
		String tokenID = "";
		String errorInfo = "";
		try {
			String result = HttpRequest
					.post("https://www.ticketapp.example/www/clienttenpayreturntokenid/").header("LANG", "zh_CN")
					.setTimeout(20000).send(requestInfoStr.toString()).execute();
			if (result != null && !"".equals(result)) {
				HashMap<String, String> stringMap = XmlParser.parseXml(result);
				tokenID = stringMap.get("token_id");
				errorInfo = stringMap.get("err_info");
			}
			// A blank or absent err_info falls back to the localized retry string.
			if (errorInfo == null || "".equals(errorInfo)) {
				errorInfo = activity.getResources().getString(
						R.string.pay_fail_retry);
			}
			// For example, a 31-character token id is treated as a failure and sent as message
			// 550.
			if (tokenID == null || tokenID.length() < 32) {
				System.out.println("error");
				message.obj = errorInfo;
				message.what = 550;
				activity.handler.sendMessage(message);
			} else {
				message.obj = tokenID;
				message.what = 551;
				activity.handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = errorInfo;
			message.what = 550;
			activity.handler.sendMessage(message);
		}
	}
}
