/*
 * Drives the 60-second countdown on the verification-code view of PayFengfuActivity. It reposts
 * itself each second until time runs out, then makes the view clickable again.
 */
package com.zaltetor.ui;

class PayFengfuCountdownTask implements Runnable {
	final PayFengfuActivity activity;

	PayFengfuCountdownTask(PayFengfuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			int secs = 60;
			// The elapsed count rises before use. From 0 the first run shows 59, and the 60th
			// reaches 0 and stops reposting.
			++activity.elapsedSeconds;
			int actualRemain = secs - activity.elapsedSeconds;
			activity.getCodeView.setText("获取验证码(" + actualRemain + "秒)");
			if (actualRemain > 0) {
				activity.handler.postDelayed(this, 1000L);
			} else {
				activity.getCodeView.setClickable(true);
				activity.getCodeView.setText("重新获取");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
