// Stand-in for Firebase Cloud Messaging (not served here at this API level; the push service needs Google's servers): the token-refresh service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told through {@link #onTokenRefresh()} that the instance token changed; with no server
 * the token never changes, so only a caller invokes it.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
