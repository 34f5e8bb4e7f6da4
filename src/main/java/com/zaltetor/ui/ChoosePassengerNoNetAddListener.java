package com.zaltetor.ui;

import android.view.View;

class ChoosePassengerNoNetAddListener implements View.OnClickListener {

	final ChoosePassengerNoNetActivity.PassengerAdapter owner;

	ChoosePassengerNoNetAddListener(ChoosePassengerNoNetActivity.PassengerAdapter passengerAdapter) {
		this.owner = passengerAdapter;
	}

	@Override
	public void onClick(View v) {
		owner.activity.startAddPassenger();
	}

}
