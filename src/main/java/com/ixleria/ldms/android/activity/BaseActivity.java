/*
 * Makes every subclass resolve its resources in the stored locale and return to the previous
 * screen when the action bar's up arrow is pressed.
 */
package com.ixleria.ldms.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixleria.ldms.android.LocaleHelper;

/**
 * Base of the secondary screens: attaches the stored locale and shows an "up" button that
 * closes the screen.
 */
public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before super receives it, so the locale is already in place when
        // resources load.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, and the up arrow is then
        // skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id of the up arrow; returning true marks the press as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
