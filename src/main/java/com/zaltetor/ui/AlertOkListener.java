package com.zaltetor.ui;

import android.content.DialogInterface;

class AlertOkListener implements android.content.DialogInterface.OnClickListener {
	final PaySwitchHandler handler;
	AlertOkListener(PaySwitchHandler phd) {
		this.handler = phd;
	}
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
