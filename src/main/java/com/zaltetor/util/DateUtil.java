/*
 * Converts between Date and text with SimpleDateFormat and shifts dates by days or hours.
 * parseDate and formatDate fix the pattern and delegate to the WithPattern methods, which build a
 * new formatter on every call, so no formatter instance is ever shared between callers. Both use
 * the default locale and time zone, so a parsed "yyyy-MM-dd" date is midnight local time.
 */
package com.zaltetor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date parsing, formatting and arithmetic. The default pattern is "yyyy-MM-dd".
 */
public class DateUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static Date parseDate(String text) throws ParseException {
        return parseDateWithPattern(text, DATE_PATTERN);
    }

    /**
     * Strict parse: out-of-range fields such as month 13 throw too.
     */
    public static Date parseDateWithPattern(String text, String pattern) throws ParseException {
        // Checked here so a null text fails with the same checked ParseException that callers
        // already handle.
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    public static String formatDate(Date date) {
        return formatDateWithPattern(date, DATE_PATTERN);
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Calendar days, so a daylight-saving change keeps the time of day.
     */
    public static Date addDays(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    public static Date subtractDays(Date date, long days) {
        return addDays(date, -days);
    }

    public static Date addHours(Date date, long hours) {
        // Adds exact milliseconds, unlike addDays, so across a daylight-saving change addHours(d,
        // 24) lands an hour off the same clock time.
        return new Date(date.getTime() + hours * 60L * 60L * 1000L);
    }
}
