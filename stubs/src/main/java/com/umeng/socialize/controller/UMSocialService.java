/*
 * Stand-in for the Umeng social SDK's share service (a sharing service that can't be had here):
 * sharing hands the content to the system's share chooser.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {
    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private String shareContent = "";

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    /**
     * forceLogin is ignored, and the system chooser opens instead of the SDK's own share panel.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareContent);
        activity.startActivity(Intent.createChooser(send, null));
    }

    public void openUserCenter(Context context, int options) {
        Log.d("UMSocialService", descriptor + ": user centre is not available");
    }
}
