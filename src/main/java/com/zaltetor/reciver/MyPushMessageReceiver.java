/*
 * Handles Baidu Frontia push callbacks. On bind, it saves the error code, user id and channel id
 * to the "config" preferences and passes them to BaiduInsertLauncher.start, but only when the
 * stored user id is missing or has changed. A notification click reads "orderid" from the
 * custom-content JSON and opens TrainOrderDetailActivity for that order. A successful unbind
 * clears the bound flag in AppPrefs. Message arrival and the tag callbacks mostly just log.
 */
package com.zaltetor.reciver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.ui.TrainOrderDetailActivity;
import com.zaltetor.util.AppPrefs;
import com.zaltetor.util.BaiduInsertLauncher;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String logTag = MyPushMessageReceiver.class
			.getSimpleName();

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		SharedPreferences prefs = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// The "null" default stands for "no user id saved yet", and the next condition tests for
		// it.
		String oldUserId = prefs.getString("userId", "null");
		// If the id is unchanged, both the preference write and the launcher call are skipped, so
		// repeated binds for the same user do nothing.
		if (oldUserId == "null" || (userId != null && !userId.equals(oldUserId))) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("errorCode", errorCode);
			edit.putString("userId", userId);
			edit.putString("channelId", channelId);
			// commit writes synchronously, so the new ids are saved before start runs.
			edit.commit();
			
			BaiduInsertLauncher.start(context, errorCode, userId, channelId,
					"");
		}
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "透传消息 message=\"" + message
				+ "\" customContentString=" + customContentString;
		Log.d(logTag, messageString);

		boolean hasCustomContent = (customContentString != null & customContentString != "");
		if (hasCustomContent) {
			// Malformed JSON throws JSONException, which is caught and printed, so nothing escapes
			// the receiver.
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				if (false == customJson.isNull("orderID")) {
					customJson.getString("orderID");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 " + "title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContentString;
		Log.d(logTag, notifyString);

		boolean hasCustomContent = (customContentString != null & customContentString != "");
		String orderId = null;

		if (hasCustomContent) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				// The key here is the lowercase "orderid". If the key is missing or the JSON fails
				// to parse, orderId stays null.
				if (false == customJson.isNull("orderid")) {
					orderId = customJson.getString("orderid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A null or empty orderId makes onOrderId return early, so a click without an order starts
		// nothing.
		onOrderId(context, orderId);
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode + " sucessTags="
				+ sucessTags + " failTags=" + failTags + " requestId="
				+ requestId;
		Log.d(logTag, responseString);
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode + " sucessTags="
				+ sucessTags + " failTags=" + failTags + " requestId="
				+ requestId;
		Log.d(logTag, responseString);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(logTag, responseString);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		Log.d(logTag, responseString);

		// Only a successful unbind (error code 0) clears the bound flag. Failed unbinds leave it
		// as it was.
		if (errorCode == 0) {
			AppPrefs.setBound(context, false);
		}
	}

	/** Shows the clicked order the way the order list does: its detail screen. */
	private void onOrderId(Context context, String orderId) {
		if (orderId == null || orderId.length() == 0) {
			return;
		}
		// The TrainQuery carries only the order id. The detail screen reads it from the "order"
		// extra.
		TrainQuery order = new TrainQuery();
		order.setOrderId(orderId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		Intent intent = new Intent(context, TrainOrderDetailActivity.class);
		intent.putExtras(bundle);
		// The receiver's context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
		// to start an activity from such a context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
