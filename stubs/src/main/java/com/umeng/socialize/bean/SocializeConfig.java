/*
 * Stand-in for the Umeng social SDK's configuration (a sharing service that can't be had here):
 * it keeps the platforms and single-sign-on handlers the app sets.
 */
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.controller.UMSsoHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SocializeConfig {
    private final EnumSet<SHARE_MEDIA> platforms = EnumSet.allOf(SHARE_MEDIA.class);
    private final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();

    /**
     * appId and url are ignored, and WEIXIN is already in the set from allOf, so this call changes
     * nothing.
     */
    public void supportWXPlatform(Context context, String appId, String url) {
        platforms.add(SHARE_MEDIA.WEIXIN);
    }

    public void supportWXCirclePlatform(Context context, String appId, String url) {
        platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    public void removePlatform(SHARE_MEDIA... medias) {
        for (SHARE_MEDIA media : medias) {
            platforms.remove(media);
        }
    }

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.add(handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler handler : ssoHandlers) {
            if (handler.getRequestCode() == requestCode) {
                return handler;
            }
        }
        return null;
    }

    public void closeQQZoneSso() {
    }

    public void closeTencentWBSso() {
    }
}
