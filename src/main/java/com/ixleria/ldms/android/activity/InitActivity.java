/*
 * First-run screen where the user picks Georgian ("ka"), English ("en") or Russian ("ru"). On
 * Android M and later, if permissions have not been granted yet, it requests four permissions with
 * request code 1. The result handler exits the process unless the fourth one is granted. Tapping a
 * language stores it in lang, checks the network, and loads the initial data through the home
 * service. On success it saves lang under "locale_key", updates the app's locale configuration and
 * starts MainActivity. On failure a dialog offers a retry or finishes the activity.
 */
package com.ixleria.ldms.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.LocaleHelper;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.ConfirmDialog;
import com.ixleria.ldms.android.utils.NetworkUtils;
import com.google.analytics.tracking.android.EasyTracker;

public class InitActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set by the language buttons before loadAppData runs. Every retry also goes back through
     * loadAppData, so lang is set by the time the callbacks read it.
     */
    private String lang = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // Index 3 matches WRITE_EXTERNAL_STORAGE in the request array below. An array shorter
            // than 4, such as the empty one an interrupted request delivers, also ends the
            // process.
            if (grantResults.length < 4 || grantResults[3] != PackageManager.PERMISSION_GRANTED) {
                Log.d("LDMS", "Permissions denied");
                System.exit(0);
            } else {
                Log.d("LDMS", "Permissions granted");
                // Recording the grant keeps onCreate from asking again.
                App.getSelf().setPermissionsGranted(true);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The selection screen is always shown in "ka", whatever language was stored before.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "ka"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.init_activity_layout);
        addListeners();
        // Below M, permissions are granted at install time, so no runtime request is made.
        if(!App.getSelf().arePermissionsGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[] {
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    private void addListeners() {
        getButton(R.id.select_language_ka).setOnClickListener(getOnClickListener("ka"));
        getButton(R.id.select_language_en).setOnClickListener(getOnClickListener("en"));
        getButton(R.id.select_language_ru).setOnClickListener(getOnClickListener("ru"));
    }

    private Button getButton(int resId) {
        return (Button) findViewById(resId);
    }

    private View.OnClickListener getOnClickListener(final String lang) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in the field because setLangToPreferences later reads it from inside the
                // load callback.
                InitActivity.this.lang = lang;
                loadAppData();
            }
        };
    }

    private void setLangToPreferences() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString("locale_key", lang)
                .apply();
    }

    private void loadAppData() {
        // This context is localized to the chosen language and is handed to
        // updateLocaleConfiguration only after the load succeeds.
        final Context context = LocaleHelper.setLocale(getBaseContext(), lang);

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            startDownload(context);
        } else {
            showErrorDialog(R.string.app_init_network_connection_problem);
        }
    }

    private void startDownload(final Context context) {
        ClientAPI.getHomeService().loadInitialData(
                this, ScreenLocker.LoadingType.DEFAULT, new ServiceCallback<Void>() {
                    @Override
                    public void onResponse(Void aVoid, Meta meta) {
                        // The language is written only after the data loads, so a failed load
                        // leaves no stored choice.
                        InitActivity.this.setLangToPreferences();
                        App.getSelf().updateLocaleConfiguration(context);
                        startMainActivity();
                    }
                    @Override
                    public void onError(ServiceException ex) {
                        onServiceError();
                    }
            }
        );
    }

    private void onServiceError() {
        showErrorDialog(R.string.app_init_error);
        Thread.currentThread().interrupt();
    }

    private void startMainActivity() {
        Intent mainIntent = new Intent(InitActivity.this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity instance in the task come to the
        // top, clearing the activities above it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        InitActivity.this.startActivity(mainIntent);
    }

    private void showErrorDialog(final int messageId) {
        // Posting to the UI thread lets this be called from any thread, including service
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog errorDialog = new ConfirmDialog(InitActivity.this, messageId,
                        R.string.error_message_title,
                        R.string.execute,
                        R.string.exit) {
                    @Override
                    public void onAgree() {
                        // A retry goes through the whole flow again, including the network check.
                        loadAppData();
                    }
                    @Override
                    public void onCancel() {
                        finish();
                    }
                };
            }
        });
    }
}
