package com.zaltetor.pay;

import com.zaltetor.util.RsaSigner;

/**
 * Checks the sign of an Alipay secure-pay result string:
 * resultStatus={9000};memo={...};result={partner="..."&...&sign_type="RSA"&sign="..."}.
 * The signed content is the result up to "&sign_type=".
 */
public class ResultChecker {
    private static final int RESULT_INVALID_PARAM = 0;
    private static final int RESULT_CHECK_SIGN_FAILED = 1;
    private static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    /**
     * The Alipay public key. None is configured in this app (AppConfig holds none, and
     * PaySwitchActivity signs with an empty key), so an RSA-signed result never verifies.
     */
    private static final String ALIPAY_PUBLIC_KEY = "";

    private final String content;

    public ResultChecker(String content) {
        this.content = content;
    }

    /**
     * 0 when the result has no sign to check, 1 when an RSA sign fails to verify, 2 otherwise.
     */
    public int checkSign() {
        String result = field(content, "result");
        if (result == null)
            return RESULT_INVALID_PARAM;
        int signContentEnd = result.indexOf("&sign_type=");
        String signType = param(result, "sign_type");
        String sign = param(result, "sign");
        if (signContentEnd < 0 || signType == null || sign == null)
            return RESULT_INVALID_PARAM;
        if (signType.equalsIgnoreCase("RSA")
                && !RsaSigner.verify(result.substring(0, signContentEnd), sign, ALIPAY_PUBLIC_KEY))
            return RESULT_CHECK_SIGN_FAILED;
        return RESULT_CHECK_SIGN_SUCCEED;
    }

    /** The text between "key={" and its closing "}" in a ';'-joined result string, or null. */
    private static String field(String text, String key) {
        if (text == null)
            return null;
        String start = key + "={";
        int begin = text.startsWith(start) ? 0 : text.indexOf(";" + start);
        if (begin < 0)
            return null;
        begin = text.indexOf(start, begin) + start.length();
        int end = text.indexOf("};", begin);
        if (end < 0)
            end = text.lastIndexOf('}');
        return end < begin ? null : text.substring(begin, end);
    }

    /** The unquoted value of name="value" in an '&'-joined parameter list, or null. */
    private static String param(String params, String name) {
        for (String pair : params.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }
}
