/*
 * Cancel button of the dialog raised by the adapter's DeleteClickListener. It only closes the
 * dialog, so the passenger list is left unchanged.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class ChoosePassengerCancelListener implements DialogInterface.OnClickListener {
	final ChoosePassengerActivity.PassengerAdapter.DeleteClickListener owner;

	ChoosePassengerCancelListener(ChoosePassengerActivity.PassengerAdapter.DeleteClickListener deleteClickListener) {
		this.owner = deleteClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
