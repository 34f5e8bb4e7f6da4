package com.zaltetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Push state kept in the "config" preferences file, beside the errorCode, userId and channelId
 * that MyPushMessageReceiver.onBind stores there.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "config";
    private static final String KEY_BOUND = "bind_flag";
    private static final String KEY_LOG_TEXT = "log_text";

    /** The stored push log text, loaded by WelcomeActivity.initPush. */
    public static String logText = "";

    public static String getLogText(Context context) {
        return prefs(context).getString(KEY_LOG_TEXT, "");
    }

    /** True once BaiduInsertTask has registered the push binding with the server. */
    public static boolean isBound(Context context) {
        return prefs(context).getBoolean(KEY_BOUND, false);
    }

    public static void setBound(Context context, boolean bound) {
        // commit, like onBind: the flag is on disk before the caller goes on.
        prefs(context).edit().putBoolean(KEY_BOUND, bound).commit();
    }

    /**
     * Reads a meta-data value of the manifest's application element, e.g. "api_key".
     * Returns null when the key is absent.
     */
    public static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // get, not getString: a value of digits only is stored as a number.
                Object value = info.metaData.get(key);
                return value == null ? null : value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
