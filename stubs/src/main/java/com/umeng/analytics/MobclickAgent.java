/*
 * Stand-in for the Umeng analytics SDK (an outside analytics service that can't be had here).
 * It only logs what the app reports, so the app's own code runs unchanged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Every method here only writes to the log; the real agent records sessions and events for upload.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onError(Context context) {
        Log.d(TAG, "error reporting on");
    }
}
