/*
 * Links a request's loading indicator to its ServiceCallback. startLoading creates a ScreenLocker
 * that shows loading and locks the screen orientation, and stopLoading undoes both. The error path
 * built in the constructor stops loading before it forwards the exception. Subclasses provide the
 * success path through configureResponseListener.
 */
package com.ixleria.ldms.android.api.service.common;

import android.app.Activity;

import com.android.volley.Response;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.json.ServiceErrorListener;
import com.ixleria.ldms.android.listener.LoadingListener;

/**
 * Callback wrapper intended to handle service responses and errors, stop loading, and pass corresponding results and
 * errors to service callback
 */
public abstract class CallbackWrapper<T> implements HasLoading {

    protected ServiceCallback<T> serviceCallback;
    protected ServiceErrorListener serviceErrorListener;
    protected ScreenLocker screenLocker;

    public CallbackWrapper(final ServiceCallback<T> serviceCallback) {
        this.serviceCallback = serviceCallback;
        // Stops loading first, then forwards the error, so the dialog and the orientation lock are
        // released before the callback shows its own alert.
        this.serviceErrorListener = new ServiceErrorListener() {
            @Override
            public void onError(ServiceException exception) {
                CallbackWrapper.this.stopLoading();
                serviceCallback.onError(exception);
            }
        };

    }

    @Override
    public void startLoading(Activity activity, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener) {
        screenLocker = new ScreenLocker(activity, loadingType, loadingListener);
        screenLocker.lockScreenOrientationWithLoading();
    }

    public void stopLoading() {
        // Has an effect only after startLoading has run. If loading was never started,
        // screenLocker is still null and nothing happens.
        if (null != screenLocker) screenLocker.unlockScreenOrientationWithLoading();
    }

    protected abstract void configureResponseListener();

    public Response.ErrorListener getErrorListener() {
        return serviceErrorListener.getErrorListener();
    }

    public ServiceErrorListener getServiceErrorListener() {
        return serviceErrorListener;
    }
}
