/*
 * Handles MoreActivity's update check and download events on the UI thread. A 200 from
 * MoreVersionCheckTask carries an HttpResult under "ghcResult"; 501 means no network, 6 a failed
 * download and 7 a finished one ready to install. Every message ends by cancelling the loading
 * dialog.
 */
package com.zaltetor.ui;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.ContactInfo;
import com.zaltetor.model.HttpResult;
import com.zaltetor.util.AppUpdater;
import com.zaltetor.util.VersionComparator;

import java.io.File;

class MoreUpdateHandler extends Handler {
	final MoreActivity activity;

	MoreUpdateHandler(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 200) {
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("ghcResult");
			// MoreVersionCheckTask posts 200 only with result code 0. A non-zero code shows the
			// server's message instead.
			if (result.getCode() == 0) {
				activity.updateInfo = (ContactInfo) result.getData();
				// The installed version name is compared with the server's; only when it is older
				// does the upgrade dialog open. The spinner is dismissed first so the two dialogs
				// don't overlap.
				boolean upToDate = VersionComparator.isVersionAtLeast(AppUpdater.getVersionName(activity), activity.updateInfo.getVersion());
				if (!upToDate) {
					activity.loadingDialog.dismiss();
					activity.showUpgradeDialog();
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.version_unupdate, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (msg.what == 501) {
			Toast.makeText(activity, activity.getResources().getString(R.string.notice_nonet), Toast.LENGTH_SHORT).show();
		} else if (msg.what == 6) {
			Toast.makeText(activity, activity.getResources().getString(R.string.version_down_error), Toast.LENGTH_SHORT).show();
		} else if (msg.what == 7) {
			// The path is the external storage directory joined by plain string concatenation, so
			// apkFileName must begin with a path separator.
			File apkFile = new File(Environment.getExternalStorageDirectory() + AppConfig.apkFileName);
			AppUpdater.installApk(activity.getApplicationContext(), apkFile);
		}

		// Shared by all branches, so the spinner is cleared even for a code this handler does not
		// recognise.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.cancel();
		}
	}
}
