/*
 * Runs a Command once through the nested Builder, whose build() creates a ServiceCaller, copies
 * the settings into it and calls it at once, so there is no caller object to keep. With loading
 * type NONE the command's request goes straight onto the shared RequestQueue. Otherwise a
 * ConnectionChecker is built on the context cast to Activity. Its success path starts the
 * command's loading UI and then queues the request. A failed check reports a network-error
 * ServiceException to the callback if one was set. The command must implement HasRequest, and also
 * HasLoading for any loading type other than NONE.
 */
package com.ixleria.ldms.android.api.service.common;

import android.app.Activity;
import android.content.Context;

import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.ConnectionChecker;

public class ServiceCaller<T> {
    private Context context;
    private ScreenLocker.LoadingType loadingType;
    private LoadingListener loadingListener;
    private Command command;
    protected ServiceCallback serviceCallback;

    public static class Builder<T> {
        private Context context;
        /**
         * Defaults to DEFAULT, so a caller that never sets a loading type goes through the
         * connection check and the loading path in call().
         */
        private ScreenLocker.LoadingType loadingType = ScreenLocker.LoadingType.DEFAULT;
        private LoadingListener loadingListener;
        private Command command;
        protected ServiceCallback serviceCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder<T> command(Command command) {
            this.command = command;
            return this;
        }

        public Builder<T> loadingType(ScreenLocker.LoadingType loadingType) {
            this.loadingType = loadingType;
            return this;
        }

        public Builder<T> serviceCallback(ServiceCallback serviceCallback) {
            this.serviceCallback = serviceCallback;
            return this;
        }

        public Builder<T> loadingListener(LoadingListener loadingListener) {
            this.loadingListener = loadingListener;
            return this;
        }

        public void build() {
            ServiceCaller<T> serviceCaller = new ServiceCaller<>();
            serviceCaller.setContext(context);
            serviceCaller.setCommand(command);
            serviceCaller.setLoadingType(loadingType);
            serviceCaller.setServiceCallback(serviceCallback);
            serviceCaller.setLoadingListener(loadingListener);
            // The request is sent from here, and build() returns nothing; calling build() again on
            // the same builder queues a new request for the same command.
            serviceCaller.call();
        }
    }

    private void call() {
        if (loadingType == ScreenLocker.LoadingType.NONE) {
            // NONE skips the connection check and the loading UI, so on this path the context need
            // not be an Activity; a command that is not a HasRequest throws ClassCastException
            // here.
            RequestQueue.getInstance(context).addToRequestQueue(((HasRequest) command).getRequest());
        } else {
            new ConnectionChecker.Builder(getActivity()).callBack(new ConnectionChecker.CallBack() {
                @Override
                public void onSuccess() {
                    ((HasLoading) command).startLoading(getActivity(), loadingType, loadingListener);
                    RequestQueue.getInstance(context).addToRequestQueue(((HasRequest) command).getRequest());
                }

                @Override
                public void onError() {
                    // With no callback set, the connection failure goes unreported and nothing is
                    // queued.
                    if (serviceCallback != null) {
                        serviceCallback.onError(new ServiceException(ServiceErrorCode.NETWORK_ERROR, "No connection!"));
                    }
                }
            }).build();
        }
    }

    private Activity getActivity() {
        // Reached only on the non-NONE path; a context that is not an Activity throws
        // ClassCastException here.
        return (Activity)context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setLoadingType(ScreenLocker.LoadingType loadingType) {
        this.loadingType = loadingType;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    private void setCommand(Command command) {
        this.command = command;
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }
}
