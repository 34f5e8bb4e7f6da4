/*
 * Returns the tapped card to whoever started ChooseCardActivity. The view's tag becomes an int
 * under "cardId" in the result Intent, then the activity is set to RESULT_OK and closed with the
 * closing animation.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;

class ChooseCardClickListener implements View.OnClickListener {
	final ChooseCardActivity activity;

	ChooseCardClickListener(ChooseCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The tag must be a String of decimal digits, for example "42" gives 42; a null or
		// non-numeric tag throws here, before any result is set.
		bundle.putInt("cardId", Integer.parseInt((String) v.getTag(), 10));
		intent.putExtras(bundle);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
		GHCApplication.getInstance().removeActivity(activity);
	}
}
