/*
 * Keeps the feedback screen's remaining-characters label in step with a 200-character limit. It
 * only updates the label and a toast and never shortens the text.
 */
package com.zaltetor.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

class FeedbackTextWatcher implements TextWatcher {

	final FeedbackActivity activity;

	FeedbackTextWatcher(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Here s is the text before the edit. At exactly 200 characters, an edit that adds more
		// (after > count) also raises the over-limit toast.
		if (200 - s.length() > 0) {
			activity.leftText.setText("还可以输入$WORDLEFT$字".replace("$WORDLEFT$", String.valueOf(200 - s.length())));
		} else if (200 - s.length() == 0 && after > count) {
			activity.leftText.setText("还可以输入$WORDLEFT$字".replace("$WORDLEFT$", String.valueOf(200 - s.length())));
			Toast.makeText(activity.getApplicationContext(), "字数以超过输入限制", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// This uses the new length, for example 195 characters gives 5 left. Past 200 the count
		// would be negative, so the label is blanked instead.
		int left = 200 - s.length();
		if (left >= 0) {
			activity.leftText.setText("还可以输入$WORDLEFT$字".replace("$WORDLEFT$", String.valueOf(left)));
		} else {
			activity.leftText.setText("");
		}
	}

}
