/*
 * Finds a verification code in SMS text with one precompiled pattern; context and sender are never
 * read.
 */
package com.zaltetor.util;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeParser {
    /** A run of 4 to 6 digits with no digit on either side. */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    /**
     * The verification code in an SMS body: its first run of 4 to 6 digits, or null. Any sender
     * is accepted.
     */
    public static String extractCode(Context context, String sender, String body) {
        if (body == null)
            return null;
        Matcher matcher = CODE.matcher(body);
        // The lookarounds skip longer digit runs: in "order 12345678, code 4821" the result is
        // "4821".
        return matcher.find() ? matcher.group() : null;
    }
}
