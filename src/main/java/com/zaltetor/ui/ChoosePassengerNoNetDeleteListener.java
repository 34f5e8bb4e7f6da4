/*
 * Delete button of the no-network passenger dialog. It removes one entry from the adapter's list
 * and redraws it.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class ChoosePassengerNoNetDeleteListener implements DialogInterface.OnClickListener {

	final ChoosePassengerNoNetActivity.PassengerAdapter owner;

	private final int position;

	ChoosePassengerNoNetDeleteListener(ChoosePassengerNoNetActivity.PassengerAdapter passengerAdapter, int position) {
		this.owner = passengerAdapter;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The position is fixed when the listener is built, so it must still index the same
		// passenger when the button is pressed. List.remove shifts later entries down by one.
		owner.passengers.remove(position);
		owner.activity.refreshList();
		dialog.dismiss();
	}

}
