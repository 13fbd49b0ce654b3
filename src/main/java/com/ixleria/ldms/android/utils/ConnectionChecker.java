package com.ixleria.ldms.android.utils;

import android.app.Activity;

import com.ixleria.ldms.android.App;

/**
 * Checks the connection before network work: Wi-Fi, or mobile data when the mobile internet
 * setting allows it, succeeds at once; on mobile data otherwise the user is asked first
 * (WiFiAlertDialog); with no connection the call back's onError runs.
 */
public class ConnectionChecker {
    private Activity activity;
    private CallBack callBack;

    /**
     * onSuccess runs when the request may go ahead, onError when there is no connection.
     */
    public static abstract class CallBack {
        public abstract void onSuccess();

        public void onError() {
        }
    }

    public static class Builder {
        private Activity activity;
        private CallBack callBack;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder callBack(CallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        /**
         * Builds and runs the check right away.
         */
        public void build() {
            ConnectionChecker checker = new ConnectionChecker();
            checker.activity = activity;
            checker.callBack = callBack;
            checker.check();
        }
    }

    private void check() {
        boolean mobile = NetworkUtils.isMobileDataAvailable(activity);
        if (NetworkUtils.isWiFiAvailable(activity) || (mobile && App.isMobileInternetEnabled())) {
            callBack.onSuccess();
        } else if (mobile) {
            new WiFiAlertDialog(activity) {
                @Override
                public void onAgree() {
                    callBack.onSuccess();
                }
            };
        } else {
            callBack.onError();
        }
    }
}
