package com.zaltetor.util;

import android.content.Context;

public class BaiduInsertLauncher {

	public static void start2(Context context, int type, String buyerUserId,
			String channelId, String orderId) {
		BaiduInsertTask task = new BaiduInsertTask(type, orderId, buyerUserId,
				channelId, context);
		task.start();
	}
}
