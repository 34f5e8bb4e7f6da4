/*
 * Adds a space after every fourth character typed at the end of an EditText, and trims one more
 * character after deletions.
 */
package com.zaltetor.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class SpacingTextWatcher implements TextWatcher {
	private final EditText editText;

	SpacingTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (count == 1) { // 插入
			// A length of 4, 9, 14 and so on means a block has just been filled, so "1234" becomes
			// "1234 " with the cursor at the end.
			if ((s.length() % 5) == 4) { // 新增的数字
				editText.setText(s.toString() + " ");
				editText.setSelection(s.length() + 1);
			}
		} else if (count == 0) { // 删除
			// Deleting the space from "1234 " leaves length 4, so the last digit is removed as
			// well, giving "123".
			if ((s.length() % 5) == 4) {
				editText.setText(s.subSequence(0, s.length() - 1));
				editText.setSelection(s.length() - 1);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
