/*
 * Stand-in for the Baidu push service (the push server can't be had here). startWork binds at
 * once: it answers with the bind broadcast the real service would send to the app's receiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static CustomPushNotificationBuilder notificationBuilder;

    public static void startWork(Context context, int loginType, String apiKey) {
        String ids = context.getPackageName() + ":" + apiKey;
        Intent bind = new Intent("com.baidu.android.pushservice.action.RECEIVE");
        bind.setPackage(context.getPackageName());
        bind.putExtra("method", "method_bind");
        bind.putExtra("error_code", apiKey == null || apiKey.length() == 0 ? 30602 : 0);
        bind.putExtra("app_id", String.valueOf(Math.abs(apiKey == null ? 0 : apiKey.hashCode())));
        bind.putExtra("user_id", UUID.nameUUIDFromBytes(ids.getBytes()).toString().replace("-", "").substring(0, 18));
        bind.putExtra("channel_id", String.valueOf(Math.abs(ids.hashCode())));
        bind.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(bind);
    }

    /**
     * Empty here; the real call turns on location-based push.
     */
    public static void enableLbs(Context context) {
    }

    /**
     * The id is ignored and only the last builder is kept; the real push manager keeps one builder
     * per id for the server to choose by.
     */
    public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
        notificationBuilder = builder;
    }
}
