package com.ixleria.ldms.android.utils;

public class URLUtils {

    private final static String URL_PARAM_NEXT = "&";
    private final static String URL_PARAM = "=";

    /**
     * A null value gives an empty string. prependSeparator prepends "&": ("q", " a b ", true) gives
     * "&q=a+b". Only spaces are replaced; nothing else is encoded.
     */
    public static String getUrlParam(String paramName, String paramValue, boolean prependSeparator) {
        StringBuilder param = new StringBuilder();
        if (paramValue != null) {
            param.append(prependSeparator ? URL_PARAM_NEXT : "").append(paramName).append(URL_PARAM).append(formatValue(paramValue));
        }
        return param.toString();
    }

    private static String formatValue(String paramValue) {
        return paramValue.trim().replace(" ", "+");

    }
}
