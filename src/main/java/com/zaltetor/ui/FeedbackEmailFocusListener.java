/*
 * Clears the feedback email field's placeholder text on focus and turns the text black for real
 * input.
 */
package com.zaltetor.ui;

import android.view.View;

import com.zaltetor.client.book.R;

class FeedbackEmailFocusListener implements View.OnFocusChangeListener {
	final FeedbackActivity activity;

	FeedbackEmailFocusListener(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// The field is cleared only when its trimmed text equals the placeholder, so an email
			// already typed survives refocusing.
			if ("你的邮箱".equals(activity.emailEdit.getText().toString().trim())) {
				activity.emailEdit.setText("");
				activity.emailEdit.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}
	}
}
