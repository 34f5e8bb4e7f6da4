/*
 * Handles a pick in the ID-type dialog: it stores the chosen index on the AddPassengerActivity,
 * shows the matching label from AppConfig.idCardTypeList, tags the type text view with a numeric
 * type code, and closes the dialog.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

import com.zaltetor.config.AppConfig;

/**
 * 乘客证件类型选择事件监听
 */
class PassengerTypeListener implements DialogInterface.OnClickListener {
	final AddPassengerActivity passengerActivity;
	
	PassengerTypeListener(AddPassengerActivity activity) {
		passengerActivity = activity;				
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    passengerActivity.selectedIndex = which;		
		// Picks above 0 are shifted by one list entry: picking 1 shows entry 2 and tags 3, while
		// picking 0 shows entry 0 and tags 1.
		if (passengerActivity.selectedIndex > 0) {
			passengerActivity.typeText.setText((CharSequence) AppConfig.idCardTypeList
					.get(passengerActivity.selectedIndex + 1));
			passengerActivity.typeText.setTag(passengerActivity.selectedIndex + 2);
		} else {
			passengerActivity.typeText.setText((CharSequence) AppConfig.idCardTypeList
					.get(passengerActivity.selectedIndex));
			passengerActivity.typeText.setTag(passengerActivity.selectedIndex + 1);
		}
		dialog.dismiss();
	}
}
