package com.ixleria.ldms.android.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Cuts text to at most length characters.
     */
    public static String setLength(String text, int length) {
        return text.length() > length ? text.substring(0, length) : text;
    }
}
