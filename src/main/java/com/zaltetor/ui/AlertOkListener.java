/*
 * Dialog button listener built by PaySwitchHandler for the payment-result alert shown on a
 * non-zero pay code; it keeps that handler.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class AlertOkListener implements android.content.DialogInterface.OnClickListener {
	final PaySwitchHandler handler;
	AlertOkListener(PaySwitchHandler handler) {
		this.handler = handler;
	}
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
