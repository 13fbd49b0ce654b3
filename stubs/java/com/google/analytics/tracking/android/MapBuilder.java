// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): builds hit parameters.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter map of one hit, keyed by the v3 measurement parameter names.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.map.put("&t", "appview");
        return builder;
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        MapBuilder builder = new MapBuilder();
        builder.map.put("&t", "exception");
        builder.map.put("&exd", description);
        builder.map.put("&exf", Boolean.TRUE.equals(fatal) ? "1" : "0");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
