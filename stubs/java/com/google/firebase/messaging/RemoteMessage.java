// Stand-in for Firebase Cloud Messaging (not served here at this API level; the push service needs Google's servers): one push message.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message carrying a map of data key/value pairs.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
