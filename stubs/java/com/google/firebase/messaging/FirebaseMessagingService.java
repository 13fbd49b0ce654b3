// Stand-in for Firebase Cloud Messaging (not served here at this API level; the push service needs Google's servers): the message-receiving service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that is handed each push message through {@link #onMessageReceived(RemoteMessage)};
 * here a message arrives only when a caller invokes that method with a {@link RemoteMessage}.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
