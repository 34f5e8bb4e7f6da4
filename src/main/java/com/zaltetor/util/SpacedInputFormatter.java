/*
 * Attaches a watcher that splits the field's text into space-separated blocks of four.
 */
package com.zaltetor.util;

import android.widget.EditText;

public class SpacedInputFormatter {

	// 添加自动空格格式
	public static void attach(EditText editText) {
		editText.addTextChangedListener(new SpacingTextWatcher(editText));
	}

}
