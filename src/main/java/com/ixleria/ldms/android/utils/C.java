package com.ixleria.ldms.android.utils;

import com.ixleria.ldms.android.api.service.common.json.JsonCommand;

/**
 * App-wide constants: intent keys, list text prefixes and the site URLs.
 */
public final class C {

    /**
     * Intent extra key of the News shown by NewsItemActivity.
     */
    public static final String NEWS = "news";
    /**
     * Prefix of each field in a document row's footer.
     */
    public static final String BULLET = "\u2022 ";
    /**
     * Prefix of a document title in lists (goes through Html.fromHtml).
     */
    public static final String DOT_IN_CIRCLE = "\u2299 ";

    /**
     * Values taken from the metadata at start (App.initResources).
     */
    public static final class URL {
        /**
         * Sent as the X-API-KEY header when set.
         */
        public static String API_KEY;
        /**
         * Public site, without a trailing slash; defaults to the API base URL without "/api/".
         */
        public static String SITE_URL = JsonCommand.apiUrl().replaceFirst("/api/?$", "");
    }
}
