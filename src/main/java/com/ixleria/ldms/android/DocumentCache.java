/*
 * Static in-memory map of documents by key with delayed eviction. remove only stamps the key with
 * the current time, and the entry is dropped when a later remove call for another key happens more
 * than a minute after that stamp. Calling get or put on a stamped key clears the stamp and keeps
 * the document.
 */
package com.ixleria.ldms.android;

import com.ixleria.ldms.android.api.model.document.Document;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DocumentCache {
    private static final Map<String, Document> cache = new HashMap<>();
    private static final Map<String, Long> removalTimes = new HashMap<>();

    public static String put(String key, Document document) {
        cache.put(key, document);
        removalTimes.remove(key);
        return key;
    }

    public static Document get(String key) {
        removalTimes.remove(key);
        return cache.get(key);
    }

    public static void remove(String key) {
        removalTimes.put(key, new Date().getTime());
        long now = new Date().getTime();
        // evict other entries marked for removal more than a minute ago
        for (String otherKey : new HashSet<>(removalTimes.keySet())) {
            if (key.equals(otherKey)) continue;

            if (now - removalTimes.get(otherKey) > 60 * 1000) {
                cache.remove(otherKey);
                removalTimes.remove(otherKey);
            }
        }
    }
}
