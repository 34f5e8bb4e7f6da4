/*
 * STAND-IN. The real class hands the order to the Alipay secure-pay app (a billing service this
 * build cannot have). This stand-in pays nothing: it answers every order as not paid.
 */
package com.zaltetor.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the Alipay secure-pay app. The answer comes back to the handler as message what,
 * its obj a result String in the secure-pay format that PaySwitchHandler and ResultChecker read:
 * resultStatus={...};memo={...};result={...}. The status is 6001 (not done), never 9000 (paid).
 */
public class OrderSubmitter {
    static final String UNPAID_RESULT = "resultStatus={6001};memo={支付未完成:本版本没有支付宝安全支付服务};result={}";

    /** Queues the unpaid answer for handler and returns true, as the real call does once it has the order. */
    public boolean submit(String orderInfo, Handler handler, int what, Activity activity) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = UNPAID_RESULT;
        handler.sendMessage(msg);
        return true;
    }
}
