/*
 * Stores the identity-document type picked in a dialog on EditPassengerActivity, showing its name
 * from AppConfig.idCardTypeList and tagging the field with an id.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

import com.zaltetor.config.AppConfig;

class EditPassengerTypeListener implements DialogInterface.OnClickListener {

	final EditPassengerActivity activity;

	EditPassengerTypeListener(EditPassengerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.selectedType = which;
		// Choice 0 maps to list entry 0 with tag 1, and choices from 1 up skip list entry 1. For
		// example, which 2 shows entry 3 with tag 4, so the tag is always the list index plus one.
		if (which > 0) {
			activity.typeText.setText((CharSequence) AppConfig.idCardTypeList.get(activity.selectedType + 1));
			activity.typeText.setTag(activity.selectedType + 2);
		} else {
			activity.typeText.setText((CharSequence) AppConfig.idCardTypeList.get(activity.selectedType));
			activity.typeText.setTag(activity.selectedType + 1);
		}
		dialog.dismiss();
	}

}
