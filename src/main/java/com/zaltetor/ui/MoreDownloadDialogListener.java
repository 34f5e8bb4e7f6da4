/*
 * Accept button of MoreActivity's upgrade dialog. It starts DownloadService with the update URL,
 * tells the user the download is running and closes the dialog.
 */
package com.zaltetor.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zaltetor.service.DownloadService;

class MoreDownloadDialogListener implements DialogInterface.OnClickListener {
	final MoreActivity activity;

	MoreDownloadDialogListener(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent serviceIntent = new Intent(activity, DownloadService.class);
		// The URL comes from updateInfo, which MoreUpdateHandler stores when a version check
		// succeeds. It must be set before this dialog can be answered.
		serviceIntent.putExtra("url", activity.updateInfo.getUrl());
		activity.startService(serviceIntent);
		Toast.makeText(activity.getApplicationContext(), "正在下载,请稍后...", Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}
}
