/*
 * Click listener that captures one from/to station pair when it is built, then starts the
 * activity's search with that pair and the clicked view.
 */
package com.zaltetor.ui;

import android.view.View;

class TrainHomeClickListener implements View.OnClickListener {

	private final String fromStation;
	private final String toStation;
	
	final TrainHomeActivity activity;

	TrainHomeClickListener(TrainHomeActivity aty,String fromStation, String toStation) {
		this.activity = aty;
		this.fromStation=fromStation;
		this.toStation=toStation;
	}

	public void onClick(View view) {
		activity.startSearch(fromStation,toStation,view);
	}
}
