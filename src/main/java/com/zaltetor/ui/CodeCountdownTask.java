/*
 * Drives the 120-second countdown on the verification-code button. It reposts itself every second
 * on the activity's handler and makes the button clickable again at the end.
 */
package com.zaltetor.ui;

class CodeCountdownTask implements Runnable {
	final UCLoginActivityNoTitle activity;

	CodeCountdownTask(UCLoginActivityNoTitle activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// The shared counter goes up before it is read. If it starts at 0, the first run shows
			// 119 and the 120th run reaches 0 and stops.
			++activity.countdownSeconds;
			int actualRemain = 120 - activity.countdownSeconds;
			activity.getCodeButton.setText("获取验证码(" + actualRemain + "秒)");
			if (actualRemain > 0) {
				activity.handler.postDelayed(this, 1000L);
			} else {
				activity.getCodeButton.setClickable(true);
				activity.getCodeButton.setText("重新获取");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
