package com.ixleria.ldms.android.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixleria.ldms.android.App;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Class to handle the Firebase Instance code
 */
public class LDMSFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. Stores the new token and keeps the previous one.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Get updated InstanceID token.
        String newToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FIREBASE", "Refreshed token: " + newToken);
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(App.getSelf());
        // The stored token is read before it is overwritten so it can be kept under the old-token
        // key. On the first refresh it is null.
        String oldToken = appPreferences.getString("device_messaging_current_token", null);
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString("device_messaging_old_token", oldToken);
        editor.putString("device_messaging_current_token", newToken);
        editor.apply();
    }
}
