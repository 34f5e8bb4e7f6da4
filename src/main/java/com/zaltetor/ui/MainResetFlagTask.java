/*
 * Timer task that clears MainActivity's static exitPending flag when it fires.
 */
package com.zaltetor.ui;

import java.util.TimerTask;

class MainResetFlagTask extends TimerTask {
	final MainActivity activity;

	MainResetFlagTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		MainActivity.exitPending = false;
	}
}
