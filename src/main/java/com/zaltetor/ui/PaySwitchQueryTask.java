/*
 * Background step started after a successful pay code: it posts an empty-bundle message 200 to the
 * activity's handler, reached through the PaySwitchHandler it was given.
 */
package com.zaltetor.ui;

import android.os.Bundle;
import android.os.Message;

import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.OrderService;

class PaySwitchQueryTask extends RequestThread {
	final PaySwitchHandler handler;

	PaySwitchQueryTask(PaySwitchHandler phd) {
		this.handler = phd;
	}

	public void run() {
		OrderService service = new OrderService();
		Message message = new Message();
		Bundle b = new Bundle();
		message.what = 200;
		message.setData(b);
		handler.activity.handler.sendMessage(message);
	}
}
