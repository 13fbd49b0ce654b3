/*
 * Application subclass that keeps process-wide state in static fields: the logged-in user, stored
 * credentials, the session id and name, and maps of user-state and favorite listeners keyed by
 * string. onCreate runs setup in a fixed order. It marks the first run, opens the database if
 * permissions allow, installs the analytics exception parser, loads locale-dependent resources,
 * reads saved credentials, and only then tries a silent login with them. onLogin and onLogout
 * change the user state, persist it through updatePreferences and notify listeners;
 * onUpdateProfile only edits the user and persists it. startBackgroundTimer stops
 * DataLoadingService's timers and sets fromBackground after ACTIVITY_TRANSITION_TIME, unless
 * stopBackgroundTimer cancels it first.
 */
package com.ixleria.ldms.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.activeandroid.ActiveAndroid;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.fragment.search.SearchFormData;
import com.ixleria.ldms.android.listener.FavoriteListener;
import com.ixleria.ldms.android.listener.UserStateListener;
import com.ixleria.ldms.android.utils.C;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {


    /**
     * Set from Build.VERSION.SDK_INT in onCreate; it stays zero until then.
     */
    public static int BUILD_VERSION;

    /**
     * Milliseconds that startBackgroundTimer waits before treating the app as backgrounded; 5000
     * is five seconds.
     */
    public static final int ACTIVITY_TRANSITION_TIME = 5000;

    /**
     * Assigned only in onActivityResumed, so it keeps the last resumed activity even after that
     * activity pauses or is destroyed.
     */
    private Activity currentActivity;

    /**
     * Replaced on each startBackgroundTimer call, so stopBackgroundTimer cancels only the most
     * recent timer.
     */
    private static Timer backgroundTimer;

    /**
     * Starts true; stopBackgroundTimer sets it false and the background timer task sets it back to
     * true.
     */
    private static boolean fromBackground = true;
    private static Map<String, String> localeMap;

    /**
     * Assigned in onCreate; static helpers such as logToGoogleAnalytics, isMobileInternetEnabled
     * and getAppLang read it, so they need onCreate to have run.
     */
    private static App self;

    public static App getSelf() {
        return self;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the persisted locale before any resources are read from it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloads search form data and the URL values for the new configuration.
        updateLocaleConfiguration(getBaseContext());
    }

    /**
     * Non-null means logged in, as isLoggedIn checks; it is restored from preferences at start and
     * cleared by onLogout.
     */
    public static User USER;

    /**
     * Read from preferences in setUpPreferences and rewritten by updatePreferences; login runs
     * only when both are non-null.
     */
    public static String username;
    public static String password;

    public static String SESSION_ID;
    public static String SESSION_NAME;


    /**
     * Keyed by a caller-chosen name, so putting a listener under an existing key replaces the
     * earlier one; plain HashMaps with no locking.
     */
    public static Map<String, UserStateListener> USER_STATE_LISTENERS = new HashMap<>();
    public static Map<String, FavoriteListener> FAVOURITE_LISTENERS = new HashMap<>();


    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because later setup steps and the static helpers read self.
        self = this;

        BUILD_VERSION = Build.VERSION.SDK_INT;

        // executeMigrations only clears the first-run flag; initializeDB opens ActiveAndroid only
        // when permissions are recorded as granted, and otherwise setPermissionsGranted opens it
        // later.
        executeMigrations();
        initializeDB();

        setUpGoogleAnalytics();

        // Reads metadata through the home service to set the API key and site URL.
        updateLocaleConfiguration(getBaseContext());

        setUpLocaleMap();

        setUpViewConfiguration();

        // Must run before login, which proceeds only if both a stored username and a stored
        // password were read here.
        setUpPreferences();

        registerActivityCallback();

        login();

        // Writes the current messaging token to the debug log.
        Log.d("FIREBASE", "Current token: " + FirebaseInstanceId.getInstance().getToken());

    }

    private void initializeDB() {
        if (arePermissionsGranted()) {
            // Disposing first lets this run again from setPermissionsGranted after an earlier
            // initialization.
            ActiveAndroid.dispose();
            ActiveAndroid.initialize(getApplicationContext());
        }
    }

    private void executeMigrations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the key was never written, so a fresh install counts as the first
        // run.
        boolean firstRun = prefs.getBoolean("first_run", true);

        if (!firstRun) return;

        //in case it is firstRun
        prefs.edit().putBoolean("first_run", false).apply();
    }

    /**
     * Removes every entry in the app data directory, which is the cache directory's parent, except
     * the entry named lib, recursing through deleteFile.
     */
    private void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());

        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Depth-first delete that returns true only if every file was removed; directories are emptied
     * of files but are not deleted themselves.
     */
    private boolean deleteFile(File file) {
        boolean deletedAll = true;

        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String child : children) {
                    // deleteFile comes before && so every child is still attempted after an
                    // earlier one fails.
                    deletedAll = deleteFile(new File(file, child)) && deletedAll;
                }
            } else {
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }

    private void registerActivityCallback() {
        // Only onActivityResumed does anything; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }
        });
    }

    private void setUpGoogleAnalytics() {
        new ExceptionReporter(
                EasyTracker.getInstance(this),
                GAServiceManager.getInstance(),
                Thread.getDefaultUncaughtExceptionHandler(),
                this);

        // override the default exception parser
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The parser is replaced only if the default handler is already an ExceptionReporter;
        // reported descriptions then carry the thread name and the full stack trace.
        if (defaultHandler instanceof ExceptionReporter) {
            ExceptionReporter reporter = (ExceptionReporter) defaultHandler;
            reporter.setExceptionParser(new StandardExceptionParser(this, null) {
                @Override
                public String getDescription(String threadName, Throwable t) {
                    return "threadName: " + threadName + ", " + App.getStackTraceString(t);
                }
            });
        }

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set("&cd", "Starting Google Analytics v3...");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Prints the whole stack trace, causes included, into a StringWriter and returns the text.
     */
    private static String getStackTraceString(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);

        return writer.toString();
    }

    /**
     * Sends a non-fatal exception hit; needs self to be set by onCreate.
     */
    public static void logToGoogleAnalytics(Throwable tr) {
        EasyTracker.getInstance(self).send(MapBuilder.createException(getStackTraceString(tr), false).build());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Silent login with the stored credentials and no loading overlay. On success only the session
     * fields change, because USER is already restored from preferences. An UNAUTHORIZED error logs
     * the user out; other errors leave the state as it is.
     */
    private void login() {
        if (username != null && password != null) {
            ClientAPI.getUserService().login(App.this, username, password, ScreenLocker.LoadingType.NONE, null, new ServiceCallback<LoginUser>() {
                @Override
                public void onResponse(LoginUser response, Meta meta) {
                    SESSION_ID = response.getSessionId();
                    SESSION_NAME = response.getSessionName();

                    App.notifyUserStateListeners();
                }

                @Override
                public void onError(ServiceException e) {
                    Log.e("Login Error", "username: " + username);
                    if (e.getCode() == ServiceErrorCode.UNAUTHORIZED) {
                        onLogout(App.this);

                        App.notifyUserStateListeners();
                    }
                }
            });
        }
    }

    private void setUpPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        username = preferences.getString("username", null);
        password = preferences.getString("password", null);

        // An empty default means no saved user, so USER stays null and isLoggedIn returns false.
        String user = preferences.getString("user", "");
        if (!user.equals("")) {
            USER = new Gson().fromJson(user, User.class);
        }
    }

    private void setUpViewConfiguration() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reads a private ViewConfiguration field by reflection and forces it to false; any
            // failure, such as a missing field, is sent to analytics instead of being thrown.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            logToGoogleAnalytics(ex);
        }
    }

    /**
     * Called from onCreate and onConfigurationChanged; delegates to initResources.
     */
    public void updateLocaleConfiguration(Context context) {
        initResources(context);
    }

    /**
     * Below API 23 it returns true; from API 23 it returns the stored flag, which is false until
     * setPermissionsGranted(true) is called.
     */
    public boolean arePermissionsGranted() {
        // no permission checking before API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		return prefs.getBoolean("permissions_granted", false);
    }

    /**
     * Persists the flag and, when granted, opens the database that onCreate may have skipped.
     */
    public void setPermissionsGranted(boolean granted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("permissions_granted", granted);
        editor.apply();

        if (granted) {
            initializeDB();
        }
    }

    /**
     * Sets the API key and site URL from the loaded metadata, or sets both to null when
     * getMetaData returns null.
     */
    private void initResources(Context context) {
        SearchFormData.init(context);

        MetaData metaData = ClientAPI.getHomeService().getMetaData();
        C.URL.API_KEY = metaData != null ? metaData.getApiKey() : null;
        C.URL.SITE_URL = metaData != null ? metaData.getSiteURL() : null;
    }

    /**
     * Pairs the two string arrays by index; the loop follows the keys length, so the labels array
     * needs at least as many entries.
     */
    private void setUpLocaleMap() {
        localeMap = new HashMap<>();

        String[] keys = getResources().getStringArray(R.array.supported_locale_values);
        String[] values = getResources().getStringArray(R.array.supported_local_labels);

        for (int i = 0; i < keys.length; i++) {
            localeMap.put(keys[i], values[i]);
        }
    }

    /**
     * Null until onCreate has run setUpLocaleMap.
     */
    public static Map<String, String> getLocaleMap() {
        return localeMap;
    }

    /**
     * Requires USER to be non-null. A null or empty new password keeps the stored one: newPassword
     * "" is replaced by password before saving. Listeners are not notified.
     */
    public static void onUpdateProfile(String newPassword, String email, String fullName, String interest, ItemValue avatar, Context context) {
        USER.setInterest(interest);
        USER.setFullName(fullName);
        USER.setMail(email);
        USER.setAvatar(avatar);

        if (newPassword == null || newPassword.isEmpty()) {
            newPassword = password;
        }

        updatePreferences(username, newPassword, context);
    }

    /**
     * Sets USER before updatePreferences so the saved JSON is the new user, then notifies
     * listeners once the state is in place.
     */
    public static void onLogin(LoginUser loginUser, String username, String password, Context context) {
        USER = loginUser.getUser();

        SESSION_ID = loginUser.getSessionId();
        SESSION_NAME = loginUser.getSessionName();

        updatePreferences(username, password, context);

        notifyUserStateListeners();
    }

    /**
     * Passing null credentials makes updatePreferences remove the saved username, password and
     * user.
     */
    public static void onLogout(Context context) {
        USER = null;
        SESSION_ID = null;
        SESSION_NAME = null;

        updatePreferences(null, null, context);

        notifyUserStateListeners();
    }

    public static boolean isLoggedIn() {
        return USER != null;
    }

    /**
     * Iterates the live map, so a listener must not add or remove entries during its callback.
     */
    public static void notifyUserStateListeners() {
        for (UserStateListener listener : USER_STATE_LISTENERS.values()) {
            listener.onUserStateChange();
        }
    }

    public static void notifyFavoriteListeners() {
        for (FavoriteListener listener : FAVOURITE_LISTENERS.values()) {
            // Every listener receives null, so none of them learns which document changed.
            listener.onAddFavorite(null);
        }
    }

    /**
     * A null current focus throws NullPointerException, which is caught and logged instead of
     * rethrown.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // no focused view
            logToGoogleAnalytics(e);
        }
    }

    /**
     * Updates the static fields first. It saves username, password and the current USER as JSON
     * only when both values are non-null; otherwise it removes all three keys. apply writes
     * asynchronously.
     */
    private static void updatePreferences(String newUsername, String newPassword, Context context) {
        password = newPassword;
        username = newUsername;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (newUsername != null && newPassword != null) {
            editor.putString("username", newUsername);
            editor.putString("password", newPassword);
            // Serializes whatever USER holds at this moment, so callers set USER before calling.
            editor.putString("user", new Gson().toJson(USER));
        } else {
            editor.remove("username");
            editor.remove("password");
            editor.remove("user");
        }

        editor.apply();
    }

    public static boolean isMobileInternetEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        // The default "1" allows mobile data when the setting was never saved; any other stored
        // value disables it.
        String mobileInternetPreference = prefs.getString("mobile_internet_preference_key", "1");
        return mobileInternetPreference.equals("1");
    }

    public static String getAppLang() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        // Reads the same locale_key as LocaleHelper but defaults to ka, where LocaleHelper returns
        // null.
        return prefs.getString("locale_key", "ka");
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void startDataLoadingTimer() {
        DataLoadingService.startTimerTasks();
    }

    public static boolean isFromBackground() {
        return fromBackground;
    }

    public static void setFromBackground(boolean fromBackground) {
        App.fromBackground = fromBackground;
    }

    /**
     * After 5000 ms without a stopBackgroundTimer call, stops data loading and marks the app as
     * coming from background.
     */
    public static void startBackgroundTimer() {
        backgroundTimer = new Timer();
        backgroundTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                DataLoadingService.stopTimerTasks();
                App.setFromBackground(true);
            }
        }, App.ACTIVITY_TRANSITION_TIME);
    }

    /**
     * Clears fromBackground even when no timer was ever started.
     */
    public static void stopBackgroundTimer() {
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }

        App.setFromBackground(false);
    }

}
