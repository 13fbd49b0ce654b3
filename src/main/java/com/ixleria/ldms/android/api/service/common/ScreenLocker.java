package com.ixleria.ldms.android.api.service.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.listener.LoadingListener;

/**
 * Wrapper class for UI locking and loading objects
 */
public class ScreenLocker {

    private Activity activity;
    private LoadingType loadingType;
    private LoadingListener loadingListener;

    private ProgressDialog progressDialog;

    /**
     * Uses the built-in progress dialog and no listener.
     */
    public ScreenLocker(Activity activity) {
        this(activity, LoadingType.DEFAULT, null);
    }

    public ScreenLocker(Activity activity, LoadingType loadingType, LoadingListener loadingListener) {
        this.activity = activity;
        this.loadingType = loadingType;
        this.loadingListener = loadingListener;
    }

    /**
     * Start loading process, depending on the LoadingType passed
     */
    public void startLoading() {
        // NONE shows nothing and never calls the listener; the orientation lock in
        // lockScreenOrientationWithLoading still applies.
        if (LoadingType.NONE == loadingType)
            return;

        // Dialogs and listener calls must run on the UI thread, so the work is posted and this
        // method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (loadingType) {
                    case DEFAULT:
                        // Indeterminate and not cancellable by the user; the dialog body is
                        // replaced with the app's progress layout.
                        progressDialog = ProgressDialog.show(activity, null, null, true, false);
                        progressDialog.setContentView(R.layout.progress_layout);
                        break;
                    case MANUAL:
                        if (null != loadingListener)
                            loadingListener.startLoading();
                }
            }
        });
    }

    /**
     * Stop loading process, depending on the LoadingType passed
     */
    public void stopLoading() {
        // Runs on the calling thread instead of being posted; for DEFAULT it expects the dialog
        // created by startLoading to exist already.
        switch (loadingType) {
            case DEFAULT:
                progressDialog.dismiss();
                break;
            case MANUAL:
                if (null != loadingListener)
                    loadingListener.stopLoading();
        }
    }

    /**
     * By making an HTTP call, we are locking device orientation and launching an loading indication
     */
    public void lockScreenOrientationWithLoading() {
        startLoading();
        lockScreenOrientation();
    }

    /**
     * After making an HTTP call, we are returning loading stopping and unlocking device orientation
     */
    public void unlockScreenOrientationWithLoading() {
        stopLoading();
        unlockScreenOrientation();
    }

    /**
     * Method used to unlock screen orientation
     */
    public void unlockScreenOrientation() {
        // UNSPECIFIED hands the orientation choice back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Method used to lock screen orientation, depending on which position device is currently by the user
     */
    public void lockScreenOrientation() {

        // Rotation is relative to the device's natural orientation, so it is combined with the
        // current configuration to tell landscape-natural from portrait-natural devices.
        WindowManager windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device, whether it is landscape or portrait
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Landscape-natural device: ROTATION_0 is landscape, so each rotation maps one step
            // away from a portrait-natural device. For example, ROTATION_90 gives reverse portrait
            // here but landscape in the else branch.
            switch (rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {    //Otherwise device is at normal position and we are locking it
            // Portrait-natural device: 0 portrait, 90 landscape, 180 reverse portrait, 270 reverse
            // landscape, pinning the orientation currently on screen.
            switch (rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }

    /**
     * NONE shows nothing, DEFAULT shows the built-in progress dialog, MANUAL hands start and stop
     * to the LoadingListener.
     */
    public enum LoadingType {
        NONE, DEFAULT, MANUAL
    }
}
