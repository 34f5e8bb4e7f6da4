/*
 * Opens AddPassengerActivity for a result from the passenger list, going through the adapter's
 * activity and playing the opening animation.
 */
package com.zaltetor.ui;

import android.content.Intent;
import android.view.View;

import com.zaltetor.client.book.R;

class ChoosePassengerAddListener implements View.OnClickListener {
	final ChoosePassengerActivity.PassengerAdapter owner;

	ChoosePassengerAddListener(ChoosePassengerActivity.PassengerAdapter passengerAdapter) {
		this.owner = passengerAdapter;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(owner.activity.getApplicationContext(), AddPassengerActivity.class);
		// The result comes back to the adapter's ChoosePassengerActivity under request code 5, not
		// to the adapter.
		owner.activity.startActivityForResult(intent, 5);
		owner.activity.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
	}

}
