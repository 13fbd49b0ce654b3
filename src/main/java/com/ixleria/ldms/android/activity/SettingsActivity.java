/*
 * A preference screen built from R.xml.preferences that shows the current values as summaries and
 * applies a language change at once. It listens for preference changes only between onResume and
 * onPause. When the locale preference changes it sets the new locale on the base context, passes
 * that context to the App and recreates itself. recreateParent records that a locale change
 * happened and survives the recreation through the instance state. On leaving by back or up, a set
 * flag is returned as a RESULT_OK extra so the calling screen can react to it.
 */
package com.ixleria.ldms.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.LocaleHelper;
import com.ixleria.ldms.android.R;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean recreateParent;
	private SharedPreferences sharedPreferences;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context applies the stored locale to this screen's resources,
		// including after the recreate that a language change triggers.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState != null) {
			// recreate() destroys this instance, so the flag is restored here; otherwise a locale
			// change made before recreation would not reach the parent.
			recreateParent = savedInstanceState.getBoolean("recreate_parent");
		}

		setTitle(R.string.settings);

		addPreferencesFromResource(R.xml.preferences);

		// This same SharedPreferences object is used to read summaries and to register the change
		// listener.
		sharedPreferences = getPreferenceManager().getSharedPreferences();

		setPreferenceDescriptions();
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

	private void setPreferenceDescriptions() {
		setLanguageDescription();
		setMobileInternetDescription();
		setVersionDescription();
	}

	@SuppressWarnings("deprecation")
	private void setLanguageDescription() {
		Preference localePref = findPreference("locale_key");

		// The summary is the display name App's locale map gives for the stored locale code, which
		// falls back to default_locale when unset; a code the map lacks produces a null summary.
		localePref.setSummary(App.getLocaleMap().get(sharedPreferences.getString("locale_key", getResources().getString(R.string.default_locale))));
	}

	@SuppressWarnings("deprecation")
	private void setVersionDescription() {
		Preference versionPref = findPreference("version_key");

		try {
			// If the package lookup fails, the summary keeps its previous value and the exception
			// is logged to analytics.
			versionPref.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			App.logToGoogleAnalytics(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Summaries are refreshed on every resume, as well as in onCreate, so changes made while
		// paused show up.
		setPreferenceDescriptions();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so no callbacks arrive while
		// the screen is paused.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("recreate_parent", recreateParent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key names no single preference, so there is nothing to handle.
		if (key == null) {
			return;
		}

		if (key.equals("locale_key")) {
			recreateParent = true;

			updateLocaleConfiguration(sharedPreferences.getString(key, getResources().getString(R.string.default_locale)));
			// Recreating rebuilds the screen, and attachBaseContext then picks up the new locale
			// for every label.
			onLocaleConfigurationUpdate();
		} else if (key.equals("mobile_internet_preference_key")) {
			// Other keys need no handling here; the version never changes and the language summary
			// is rebuilt on recreation.
			setMobileInternetDescription();
		}
	}

	private void updateLocaleConfiguration(String locale) {
		final Context contextWrapper = LocaleHelper.setLocale(getBaseContext(), locale);

		App.getSelf().updateLocaleConfiguration(contextWrapper);
	}

	private void onLocaleConfigurationUpdate() {
		recreate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onPreActivityFinish();
				finish();

				return true;
			default:
				//nothing to do
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		onPreActivityFinish();
		super.onBackPressed();
	}

	private void onPreActivityFinish() {
		// Without a locale change no result is set, so the caller gets the default result.
		if (!recreateParent) {
			return;
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("recreate_parent", recreateParent);

		// When this activity is embedded in a parent activity, the result has to be set on the
		// parent to reach the caller.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, resultIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, resultIntent);
		}
	}

	private void setMobileInternetDescription() {
		ListPreference internetPref = (ListPreference) findPreference("mobile_internet_preference_key");

		// getEntry gives the label for the current value and is null when the value matches no
		// entry, for example when unset; the default label is shown then.
		internetPref.setSummary(internetPref.getEntry() != null ? internetPref.getEntry() : getResources().getString(R.string.mobile_internet_preference_default_value_label));
	}
}
