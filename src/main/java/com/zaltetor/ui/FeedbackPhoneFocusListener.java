/*
 * Clears the feedback phone field's placeholder text on focus and turns the text black for real
 * input.
 */
package com.zaltetor.ui;

import android.view.View;

import com.zaltetor.client.book.R;

class FeedbackPhoneFocusListener implements View.OnFocusChangeListener {
	final FeedbackActivity activity;

	FeedbackPhoneFocusListener(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Only an exact match with the trimmed placeholder is cleared, so a number already
			// entered is kept.
			if ("你的手机".equals(activity.phoneEdit.getText().toString().trim())) {
				activity.phoneEdit.setText("");
				activity.phoneEdit.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}
	}
}
