/*
 * Progress callback for the payment WebView: the bar is updated only when loading reaches 100, so
 * intermediate values are not shown.
 */
package com.zaltetor.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class PayTenPayChromeClient extends WebChromeClient {

	final PayTenPayActivity activity;

	PayTenPayChromeClient(PayTenPayActivity aty) {
		this.activity = aty;
	}

	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress == 100) {
			activity.progress.setProgress(newProgress);
		}
		super.onProgressChanged(view, newProgress);
	}
}
