package com.zaltetor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zaltetor.model.ContactInfo;
import com.zaltetor.model.HttpResult;

import java.io.File;

import org.json.JSONObject;

/**
 * Update check against the app's own backend, the installed version, and the hand-over of a
 * downloaded apk to the package installer.
 */
public class AppUpdater {
    private static final String VERSION_URL = "http://account.railtrip.example/mobileservice/version/";

    /**
     * Asks the backend for the newest version. On success the code is 0 and the data a
     * ContactInfo with the newest version, its message, version label and apk url. A failed
     * request or an unreadable answer gives code 999.
     */
    public static HttpResult fetchVersionInfo() {
        HttpResult result = new HttpResult();
        try {
            String respStr = HttpRequest.get(VERSION_URL).header("LANG", "zh_CN").prepare()
                    .setFollowRedirects(true).setTimeout(15000).execute();
            if (respStr.startsWith("null"))
                respStr = respStr.substring(4);
            JSONObject jsonObject = new JSONObject(respStr);
            int status = Integer.parseInt(jsonObject.getString("status"), 10);
            if (status == 0 && !jsonObject.isNull("data")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                ContactInfo info = new ContactInfo();
                info.setVersion(dataObject.optString("version"));
                info.setMessage(dataObject.optString("message"));
                info.setLabel(dataObject.optString("label"));
                info.setUrl(dataObject.optString("url"));
                result.setData(info);
                result.setCode(0);
            } else {
                result.setCode(status == 0 ? 999 : status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setCode(999);
        }
        return result;
    }

    /** The installed versionName from the PackageManager, or "" when there is none. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Hands the apk file to the package installer. */
    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
