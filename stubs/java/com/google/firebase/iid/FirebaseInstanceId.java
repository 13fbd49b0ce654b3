// Stand-in for Firebase Cloud Messaging (not served here at this API level; the push service needs Google's servers): the instance token.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The app instance's messaging token: a random id made once per process, with no server.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
