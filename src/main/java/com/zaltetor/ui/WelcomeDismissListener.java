/*
 * Dialog button on WelcomeActivity that closes the dialog and continues into the main screen.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class WelcomeDismissListener implements DialogInterface.OnClickListener {
	final WelcomeActivity activity;

	WelcomeDismissListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.enterMain();
	}
}
