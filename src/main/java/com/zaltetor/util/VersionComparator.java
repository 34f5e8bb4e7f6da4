/*
 * Decides whether an update is needed by splitting both version names on dots and comparing the
 * parts as numbers, left to right, stopping at the first difference.
 */
package com.zaltetor.util;

/**
 * Compares dotted version names number by number: "1.10" is newer than "1.9", and a missing part
 * counts as 0, so "1.1" equals "1.1.0".
 */
public class VersionComparator {

    /**
     * True when installed is the same as or newer than latest, i.e. no update is needed.
     * An empty or missing latest asks for no update.
     */
    public static boolean isVersionAtLeast(String installed, String latest) {
        if (latest == null || latest.trim().length() == 0) {
            return true;
        }
        // A null installed version counts as all zeros, so any latest version with a non-zero part
        // asks for an update.
        String[] have = installed == null ? new String[0] : installed.trim().split("\\.");
        String[] want = latest.trim().split("\\.");
        int length = Math.max(have.length, want.length);
        for (int i = 0; i < length; i++) {
            // Example: installed "1.2beta" against latest "1.2.1" compares 1=1, then 2=2, then
            // 0<1, so the result is false.
            int a = i < have.length ? leadingNumber(have[i]) : 0;
            int b = i < want.length ? leadingNumber(want[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    /** The digits a part starts with ("2beta" is 2); none gives 0. */
    private static int leadingNumber(String part) {
        int end = 0;
        // At most nine digits are read, so parseInt can't overflow: "1234567890" reads as
        // 123456789.
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
