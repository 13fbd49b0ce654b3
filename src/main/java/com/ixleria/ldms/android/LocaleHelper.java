/*
 * Applies the language stored under locale_key to a context. onAttach returns the context
 * unchanged when nothing is stored. Otherwise it sets the JVM default locale and the
 * configuration's locale and layout direction. From API 17 it returns a new configuration context;
 * on earlier versions it updates the existing resources in place and returns the same context.
 */
package com.ixleria.ldms.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    public static Context onAttach(Context context) {
        String lang = getPersistedData(context);
        if (lang == null) {
            return context;
        }

        return updateResources(context, lang);
    }

    /**
     * Does not persist the language, so onAttach and getLocale still return the stored value.
     */
    public static Context setLocale(Context context, String language) {
        return updateResources(context, language);
    }

    public static String getLocale(Context context) {
        return getPersistedData(context);
    }

    private static Context updateResources(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return updateResourcesInternal(context, language);
        }

        return updateResourcesLegacyInternal(context, language);
    }

    private static String getPersistedData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("locale_key", null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Context updateResourcesInternal(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the process-wide default, so Locale-dependent formatting follows the app
        // language.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacyInternal(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
