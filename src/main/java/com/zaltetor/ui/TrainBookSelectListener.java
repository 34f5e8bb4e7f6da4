/*
 * Insurance choice listener: the chosen row index becomes insureIndex, and its name from
 * insureNames fills insureText. updatePrice runs last so that it sees the new choice.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

class TrainBookSelectListener implements DialogInterface.OnClickListener {
	final TrainBookActivity activity;

	TrainBookSelectListener(TrainBookActivity aty) {
		this.activity = aty;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.insureIndex = which;
		activity.insureText.setText((CharSequence) activity.insureNames.get(activity.insureIndex));
		dialog.dismiss();
		activity.updatePrice();
	}
}
