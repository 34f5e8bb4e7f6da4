/*
 * Confirm button of the delete dialog raised by DeleteClickListener. It removes the passenger that
 * listener points at.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class ChoosePassengerConfirmListener implements DialogInterface.OnClickListener {

	final ChoosePassengerActivity.PassengerAdapter.DeleteClickListener owner;

	ChoosePassengerConfirmListener(ChoosePassengerActivity.PassengerAdapter.DeleteClickListener deleteClickListener) {
		this.owner = deleteClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index comes from the owning DeleteClickListener, and the adapter does the removal
		// before the dialog closes.
		owner.adapter.deletePassenger(owner.position);
		dialog.dismiss();
	}

}
