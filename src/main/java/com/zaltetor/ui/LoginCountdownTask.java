/*
 * Self-reposting one-second tick for the get-code button. With countdown starting at 0, the label
 * counts from 119 down to 1; on the 120th run the button becomes clickable again with the retry
 * text. The count is only incremented here, so a nonzero starting value gives a shorter wait.
 */
package com.zaltetor.ui;

class LoginCountdownTask implements Runnable {
	final UCLoginActivity activity;

	LoginCountdownTask(UCLoginActivity ucl) {
		this.activity = ucl;
	}

	public void run() {
		try {
			activity.countdown++;
			int wait = 120 - activity.countdown;
			activity.getCodeView.setText("还有(" + wait + "秒)");
			if (wait > 0) {
				activity.handler.postDelayed(this, 1000);
			} else {
				activity.getCodeView.setClickable(true);
				activity.getCodeView.setText("重新获取");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
