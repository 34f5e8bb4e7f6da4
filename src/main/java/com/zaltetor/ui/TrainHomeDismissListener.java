/*
 * Home-screen dialog button listener that only closes the dialog it belongs to.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class TrainHomeDismissListener implements DialogInterface.OnClickListener {
	final TrainHomeActivity activity;

	TrainHomeDismissListener(TrainHomeActivity aty) {
		this.activity = aty;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
