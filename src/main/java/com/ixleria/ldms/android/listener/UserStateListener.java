package com.ixleria.ldms.android.listener;

/**
 * Told when the user logs in or out.
 */
public interface UserStateListener {
    void onUserStateChange();
}
