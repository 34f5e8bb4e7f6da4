/*
 * Dialog button on MainActivity that only dismisses the dialog.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class MainDismissListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDismissListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
