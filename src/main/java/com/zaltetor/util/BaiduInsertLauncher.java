/*
 * Passes the arguments to a BaiduInsertTask, reordered to match its constructor, and starts it.
 */
package com.zaltetor.util;

import android.content.Context;

public class BaiduInsertLauncher {

	public static void start(Context context, int errorCode, String pushUserId,
			String channelId, String orderId) {
		BaiduInsertTask task = new BaiduInsertTask(errorCode, orderId, pushUserId,
				channelId, context);
		task.start();
	}
}
