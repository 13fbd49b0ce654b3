/*
 * Routes each launch: if LocaleHelper.getLocale returns a non-null value for the base context, it
 * starts MainActivity and forwards any "documentId" extra; otherwise it starts InitActivity so a
 * language can be chosen. Before creation, the base context is wrapped by LocaleHelper.onAttach.
 * Analytics tracking follows onStart and onStop.
 */
package com.ixleria.ldms.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixleria.ldms.android.LocaleHelper;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * This activity is just app init and route point. Must be just transferring application to initial activity
 */
public class AppActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LocaleHelper.getLocale(getBaseContext()) != null) {
            Intent mainIntent = new Intent(AppActivity.this, MainActivity.class);
            // The extra is null on a plain launch, and MainActivity then returns early from
            // startDocumentActivityIfRequired without opening a document.
            mainIntent.putExtra("documentId", getIntent().getStringExtra("documentId"));
            AppActivity.this.startActivity(mainIntent);
        } else {
            Intent initIntent = new Intent(AppActivity.this, InitActivity.class);
            AppActivity.this.startActivity(initIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }
}
