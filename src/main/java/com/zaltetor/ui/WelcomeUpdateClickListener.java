package com.zaltetor.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zaltetor.service.DownloadService;

/**
 * Accept button of the welcome screen's upgrade dialog. It starts DownloadService with the upgrade
 * URL and then goes on to the main screen without waiting for the download.
 */
class WelcomeUpdateClickListener implements DialogInterface.OnClickListener {
	final WelcomeActivity activity;

	WelcomeUpdateClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent serviceIntent = new Intent(activity, DownloadService.class);
		// upgradeInfo is set by WelcomeHandler when a 200 arrives, before the upgrade dialog is
		// shown.
		serviceIntent.putExtra("url", activity.upgradeInfo.getUrl());
		dialog.dismiss();
		activity.startService(serviceIntent);

		activity.enterMain();
	}
}
