package com.zaltetor.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;

public class CommonUtil {

	/** Shows whether a user is signed in on the title bar icon and More's sign-out row. */
	public static void refreshLoginButton(ImageView loginIcon, TextView logoutText) {
		boolean signedIn = GHCApplication.profile.getUserType() == 1;
		loginIcon.setSelected(signedIn);
		if (logoutText != null) {
			logoutText.setText(signedIn ? "退出登录" : "登录");
		}
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** True when the text holds something other than white space. */
	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	public static int parseIntOr(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** "yyyy-MM-dd" as {year, month, day}. */
	public static String[] splitDate(String date) {
		return date.split("-");
	}

	/** A phone number without its +86 or 86 country code. */
	public static String stripCountryCode(String phone) {
		String number = phone.replace(" ", "").replace("-", "");
		if (number.startsWith("+86")) {
			return number.substring(3);
		}
		if (number.startsWith("86") && number.length() == 13) {
			return number.substring(2);
		}
		return number;
	}

	/** The id the SMS-code sign-in sends as "unique": the device id, or the Android id without one. */
	public static String generateDeviceId(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (RuntimeException e) {
			// no permission to read the device id
		}
		if (isBlank(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return isBlank(id) ? "android" : id;
	}

	public static void showEmptyState(GridView grid, LinearLayout emptyLayout, TextView noticeText, ImageView retry) {
		grid.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		noticeText.setVisibility(View.VISIBLE);
		retry.setVisibility(View.GONE);
	}

	public static void showErrorState(GridView grid, LinearLayout emptyLayout, TextView noticeText, ImageView retry,
			String message) {
		grid.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		noticeText.setText(message);
		noticeText.setVisibility(View.VISIBLE);
		retry.setVisibility(View.VISIBLE);
	}

	public static void showContent(GridView grid, LinearLayout emptyLayout) {
		grid.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}
}
