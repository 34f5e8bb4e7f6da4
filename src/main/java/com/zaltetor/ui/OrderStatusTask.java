/*
 * Background call that submits payment of the current order through OrderService with the order
 * id, the total price as a string and the global user id. Code 200 sends 220, code 101 sends 221
 * and any other code sends 501. PaySwitchHandler answers these with card choice, an already-paid
 * toast and a no-data toast.
 */
package com.zaltetor.ui;

import android.os.Message;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.OrderService;

class OrderStatusTask extends RequestThread {
	final PaySwitchActivity activity;

	OrderStatusTask(PaySwitchActivity aty) {
		this.activity = aty;
	}

	public void run() {
		OrderService service = new OrderService();
		HttpResult result = service.payOrder(
				activity.order.getOrderId(),
				""+activity.order.getExpectInfo().getTotalPrice(), GHCApplication.profile.getUserId());
		Message message = new Message();
		if (result.getCode() == 200) {
			message.what = 220;
			activity.handler.sendMessage(message);
		} else if (result.getCode() == 101) {
			message.what = 221;
			activity.handler.sendMessage(message);
		} else {
			message.what = 501;
			activity.handler.sendMessage(message);
		}
	}
}
