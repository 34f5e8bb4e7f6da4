/*
 * Dialog button on MoreActivity that only dismisses the dialog.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class MoreDismissListener implements DialogInterface.OnClickListener {
	final MoreActivity activity;

	MoreDismissListener(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
