/*
 * Home-screen dialog button that opens the system wireless settings with the app's opening
 * transition, then closes the dialog.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.zaltetor.client.book.R;

class TrainHomeWirelessListener implements DialogInterface.OnClickListener {
	final TrainHomeActivity activity;

	TrainHomeWirelessListener(TrainHomeActivity aty) {
		this.activity = aty;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.anim_fragment_in,
				R.anim.anim_fragment_out);
		dialog.dismiss();
	}
}
