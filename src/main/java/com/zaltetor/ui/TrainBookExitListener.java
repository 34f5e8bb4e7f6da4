/*
 * Booking-screen dialog button that leaves the screen: it removes the activity through
 * GHCApplication.removeActivity, then plays the closing animation pair.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;

class TrainBookExitListener implements DialogInterface.OnClickListener {
	final TrainBookActivity activity;

	TrainBookExitListener(TrainBookActivity aty) {
		this.activity = aty;
	}

	public void onClick(DialogInterface dialog, int which) {
		GHCApplication.getInstance().removeActivity(activity);
		activity.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}
}
