package com.zaltetor.ui;

import android.os.Message;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.model.HttpResult;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.OrderService;

/**
 * Loads the signed-in user's orders for UCOrderListActivity and posts the result to its handler.
 */
class OrderListLoadTask extends RequestThread {
	final UCOrderListActivity activity;

	OrderListLoadTask(UCOrderListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		HttpResult result = new OrderService().getOrderList(GHCApplication.profile.getUserId());
		activity.handler.sendMessage(Message.obtain(activity.handler, 200, result));
	}
}
