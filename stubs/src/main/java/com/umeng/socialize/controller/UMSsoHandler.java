/*
 * Stand-in for the Umeng social SDK's single-sign-on handler (a sign-in service that can't be
 * had here): it takes the platform's activity result and signs nobody in.
 */
package com.umeng.socialize.controller;

import android.content.Intent;
import android.util.Log;

public abstract class UMSsoHandler {
    public abstract int getRequestCode();

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.d("UMSsoHandler", "authorize result " + requestCode + "/" + resultCode);
    }
}
