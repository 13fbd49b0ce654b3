package com.ixleria.ldms.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: server date-times are "yyyy-MM-dd HH:mm:ss", shown dates "dd-MM-yyyy HH:mm".
 */
public class DateUtils {

    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_DATE_TIME = "dd-MM-yyyy HH:mm";

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DISPLAY_DATE_TIME, Locale.US).format(date);
    }

    /**
     * Returns null when the text is not a server date-time.
     */
    public static Date parseDateTime(String text) {
        try {
            return new SimpleDateFormat(SERVER_DATE_TIME, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
