/*
 * Confirmation button for an order on MainActivity. It closes the dialog and starts the
 * delete-order task with the current user id, the order id and the list index.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.model.TrainQuery;

class MainPayDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final MainActivity.DeleteOrderTask task;
	private final TrainQuery order;
	private final int index;

	MainPayDialogListener(MainActivity activity, MainActivity.DeleteOrderTask task, TrainQuery order, int index) {
		this.activity = activity;
		this.task = task;
		this.order = order;
		this.index = index;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String userId = GHCApplication.profile.getUserId();
		// The index is passed as text, for example 3 becomes "3", because the task takes only
		// String arguments.
		task.execute(new String[] { userId, order.getOrderId(), "" + index });
	}

}
