/*
 * Background request that asks the server for a payment token for the current order and reports
 * back through the activity's handler. It builds a form-encoded body from the order id and the
 * global profile's user id, posts it with a 20 second timeout, and parses the reply with
 * ResponseParser.parsePayToken. Only a parsed result with code 200 becomes message 222 carrying
 * the HttpResult. A null parse, any other code or any exception becomes message 223 carrying a
 * localized retry string, matching the cases PaySwitchHandler handles.
 */
package com.zaltetor.ui;

import android.os.Message;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.ResponseParser;
import com.zaltetor.util.HttpRequest;

class AlipayOrderTask extends RequestThread {
	final PaySwitchActivity activity;
	AlipayOrderTask(PaySwitchActivity aty) {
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
		
		// Read before the request so the same text is also available in the catch block.
		String errorInfo = activity.getResources().getString(R.string.pay_fail_retry);
		
		try {
			String result = HttpRequest
					.post("https://www.ticketapp.example/www/clientalipayorderpay").header("LANG", "zh_CN")
					.setTimeout(20000).send(requestInfoStr.toString()).execute();
			HttpResult parseResult=ResponseParser.parsePayToken(result);
			if(parseResult!=null){
				if (parseResult.getCode() == 200){
					message.obj = parseResult;
					message.what = 222;
					activity.handler.sendMessage(message);
				}else{
					message.obj = errorInfo;
					message.what = 223;
					activity.handler.sendMessage(message);
				}
			}else{
				message.obj = errorInfo;
				message.what = 223;
				activity.handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = errorInfo;
			message.what = 223;
			activity.handler.sendMessage(message);
		}
	}
}
