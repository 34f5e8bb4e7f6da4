/*
 * Booking-screen dialog button listener that only closes the dialog it belongs to.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class TrainBookDismissListener implements DialogInterface.OnClickListener {
	final TrainBookActivity activity;

	TrainBookDismissListener(TrainBookActivity aty) {
		this.activity = aty;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
