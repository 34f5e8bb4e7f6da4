/*
 * Cancel button of the no-network passenger dialog. It only dismisses the dialog, and the
 * adapter's list is left untouched.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class ChoosePassengerNoNetCancelListener implements DialogInterface.OnClickListener {

	final ChoosePassengerNoNetActivity.PassengerAdapter owner;

	ChoosePassengerNoNetCancelListener(ChoosePassengerNoNetActivity.PassengerAdapter passengerAdapter) {
		this.owner = passengerAdapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
