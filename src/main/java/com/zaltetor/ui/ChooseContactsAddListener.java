/*
 * Opens AddContectActivity for a result from ChooseContactsActivity, using the opening animation.
 */
package com.zaltetor.ui;

import android.content.Intent;
import android.view.View;

import com.zaltetor.client.book.R;

class ChooseContactsAddListener implements View.OnClickListener {
	final ChooseContactsActivity activity;

	ChooseContactsAddListener(ChooseContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity.getApplicationContext(), AddContectActivity.class);
		// Android hands the new contact's result back to ChooseContactsActivity under request code
		// 17.
		activity.startActivityForResult(intent, 17);
		activity.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
	}

}
