package com.ixleria.ldms.android.api.service.common;

import android.app.Activity;

import com.ixleria.ldms.android.listener.LoadingListener;

/**
 * Interface implemented by all classes that can stop UI while performing requests
 */
public interface HasLoading {

    /**
     * Method to start loading
     *
     * @param loadingType none, default or manual
     */
    void startLoading(Activity activity, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener);
}
