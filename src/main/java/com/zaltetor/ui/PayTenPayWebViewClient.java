/*
 * Payment WebView callbacks: a finished page hides the progress bar, and every navigation goes
 * through the activity's loadUrl.
 */
package com.zaltetor.ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PayTenPayWebViewClient extends WebViewClient {

	final PayTenPayActivity activity;

	PayTenPayWebViewClient(PayTenPayActivity aty) {
		this.activity = aty;
	}

	public void onPageFinished(WebView view, String url) {
		activity.progress.setVisibility(View.INVISIBLE);
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		activity.loadUrl(view, url);
		// Returning true tells the WebView the app has handled the URL, so the WebView does not
		// load it a second time.
		return true;
	}
}
