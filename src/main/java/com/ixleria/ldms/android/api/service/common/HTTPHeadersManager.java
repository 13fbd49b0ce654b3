package com.ixleria.ldms.android.api.service.common;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixleria.ldms.android.utils.C;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that manages appropriate HTTP Header parameters for request
 */
public class HTTPHeadersManager {

    /**
     * Helper method to get headers by {@link com.ixleria.ldms.android.api.service.common.Command.HeaderType}
     *
     * @param context    from wrapper that is sending request
     * @param headerType header type for corresponding command
     * @return Map describing key value pairs of <String, String> as header parameters
     */
    public static Map<String, String> getHeadersByCommandType(Context context, Command.HeaderType headerType) {
        // Any header type without its own case falls back to the JSON headers.
        Map<String, String> map = new HashMap<>();
        switch (headerType) {
            case HTML_CONTENT:
                map.putAll(getRequestHtmlHeaders(context));
                break;
            case PDF_CONTENT:
                map.putAll(getRequestPdfHeaders(context));
                break;
            case JSON_OBJECT:
                map.putAll(getRequestJsonHeaders(context));
                break;
            default:
                map.putAll(getRequestJsonHeaders(context));
        }
        return map;
    }

    /**
     * Method to get headers for json type content request
     *
     * @param context from wrapper that is sending request
     * @return Map describing key value pairs of <String, String> as header parameters
     */
    public static Map<String, String> getRequestJsonHeaders(Context context) {
        Map<String, String> map = getRequestDefaultHeaders(context);
        map.put("Accept", "application/json; charset=utf-8");
        return map;
    }

    /**
     * Method to get headers for html type content request
     *
     * @param context from wrapper that is sending request
     * @return Map describing key value pairs of <String, String> as header parameters
     */
    public static Map<String, String> getRequestHtmlHeaders(Context context) {
        Map<String, String> map = getRequestDefaultHeaders(context);
        // HTML requests also declare an HTML Content-Type and accept any response type.
        map.put("Content-Type", "text/html;charset=utf-8");
        map.put("Accept", "*/*");
        return map;
    }

    /**
     * Method to get headers for pdf type content request
     *
     * @param context from wrapper that is sending request
     * @return Map describing key value pairs of <String, String> as header parameters
     */
    public static Map<String, String> getRequestPdfHeaders(Context context) {
        // PDF requests send the same Accept header as JSON requests.
        Map<String, String> map = getRequestDefaultHeaders(context);
        map.put("Accept", "application/json; charset=utf-8");
        return map;
    }

    /**
     * Method that provides default headers for all HTTP requests
     *
     * @param context from wrapper that is sending request
     * @return Map describing key value pairs of <String, String> as header parameters
     */
    private static Map<String, String> getRequestDefaultHeaders(Context context) {
        // Each call builds a new map, so callers may add or change entries without affecting other
        // requests.
        Map<String, String> map = new HashMap<>();
        // Accept-Language carries the locale stored in preferences.
        map.put("Accept-Language", getDefaultLocale(context));
        map.put("User-agent", "Android");

        // The API key header is sent only when C.URL.API_KEY is non-null.
        if (null != C.URL.API_KEY)
            map.put("X-API-KEY", C.URL.API_KEY);
        return map;
    }

    /**
     * Common method used to get the locale stored in preferences, "ka" if none is stored
     *
     * @param context from wrapper that is sending request
     */
    public static String getDefaultLocale(Context context) {
        // Read from the default shared preferences on every call, so a changed locale applies to
        // the next request without a restart.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("locale_key", "ka");
    }
}
