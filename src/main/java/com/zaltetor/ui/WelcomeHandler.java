/*
 * Acts on the welcome screen's startup and update events. Nearly every outcome ends in enterMain.
 * Only code 7 installs the downloaded APK, and only an outdated version on 200 opens the upgrade
 * dialog instead.
 */
package com.zaltetor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.model.ContactInfo;
import com.zaltetor.model.HttpResult;
import com.zaltetor.util.AppUpdater;
import com.zaltetor.util.VersionComparator;

import java.io.File;

class WelcomeHandler extends Handler {
	final WelcomeActivity activity;

	WelcomeHandler(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 6:
			Toast.makeText(activity.getApplicationContext(), "下载错误", Toast.LENGTH_LONG).show();

			activity.enterMain();
			break;
		case 7:
			// Unlike MoreUpdateHandler, code 7 here expects the sender to pass the APK File in
			// msg.obj.
			File apkFile = (File) msg.obj;
			AppUpdater.installApk(activity, apkFile);
			break;
		case 8:
			Toast.makeText(activity.getApplicationContext(), "存储卡错误", Toast.LENGTH_LONG).show();

			activity.enterMain();
			break;
		case 501:
			// Code 501 goes straight on with no toast. It covers no network, no Wi-Fi, any failure
			// in WelcomeLoadTask, and the swipe on the last welcome page.
			activity.enterMain();
			break;
		case 700:
			Toast.makeText(activity.getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();

			activity.enterMain();
			break;
		case 200:
			Bundle data = msg.getData();
			// WelcomeLoadTask sends 200 only for result code 0, so there is no code check here.
			// The stored upgradeInfo is what WelcomeUpdateClickListener later reads for the
			// download URL.
			HttpResult result = (HttpResult) data.getSerializable("ghcResult");
			activity.upgradeInfo = (ContactInfo) result.getData();
			boolean upToDate = VersionComparator.isVersionAtLeast(AppUpdater.getVersionName(activity), activity.upgradeInfo.getVersion());
			if (upToDate) {
				activity.enterMain();
			} else {
				activity.showUpgradeDialog();
			}
			break;
		}
	}

}
