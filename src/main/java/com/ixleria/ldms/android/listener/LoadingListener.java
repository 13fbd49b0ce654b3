package com.ixleria.ldms.android.listener;

/**
 * A screen that shows its own loading indicator (loading type MANUAL).
 */
public interface LoadingListener {
    void startLoading();

    void stopLoading();
}
