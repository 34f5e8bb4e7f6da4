/*
 * Retry click on the no-network passenger screen. It hands control back to the activity's
 * startAddPassenger.
 */
package com.zaltetor.ui;

import android.view.View;

class ChoosePassengerNoNetRetryListener implements View.OnClickListener {

	final ChoosePassengerNoNetActivity.PassengerAdapter owner;

	ChoosePassengerNoNetRetryListener(ChoosePassengerNoNetActivity.PassengerAdapter passengerAdapter) {
		this.owner = passengerAdapter;
	}

	@Override
	public void onClick(View v) {
		owner.activity.startAddPassenger();
	}

}
