/*
 * Lets a rightward swipe on the last welcome page (page 2) leave the welcome screen by posting 501
 * to WelcomeActivity's handler. Other touches fall through to normal handling.
 */
package com.zaltetor.ui;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

class WelcomeSwipeTouchListener implements View.OnTouchListener {
	final WelcomeActivity activity;
	/**
	 * A field, because ACTION_DOWN and ACTION_UP arrive in separate calls. stopX and released are
	 * locals reset each call, so only an ACTION_UP can trigger.
	 */
	float startX = 0;

	WelcomeSwipeTouchListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// on page 2, a release far enough to the right sends 501 to leave the welcome screen
			if (activity.currentPage == 2) {
				float stopX = 0;
				Boolean released = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					stopX = event.getX();
					released = true;
					break;
				}
				// Example: down at x 100 and up at 160 gives 60 > 50 and enters, while up at 140
				// gives 40 and returns false. canEnter must also be true.
				if (released && activity.canEnter && stopX - startX > 50) {
					released = false;
					Message newMsg = new Message();
					newMsg.what = 501;
					activity.handler.sendMessage(newMsg);
				} else {
					return false;
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
