/*
 * Formats the current time as text in the default time zone.
 */
package com.zenbeno.androidcore.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current time as text.
 */
public class TimeHelper {

    /**
     * @param type 7 for the date alone, as a log file's name; 1 for date and time to the second
     */
    public static String getCurrentDate(int type) {
        // Any type other than 7 gives date and time. A new formatter is built on each call, so
        // calls from different threads share no formatter.
        String pattern = type == 7 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
