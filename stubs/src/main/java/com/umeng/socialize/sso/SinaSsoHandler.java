/*
 * Stand-in for the Umeng social SDK's Sina Weibo sign-on handler (a sign-in service that can't be had here).
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
    @Override
    public int getRequestCode() {
        return 5650;
    }
}
