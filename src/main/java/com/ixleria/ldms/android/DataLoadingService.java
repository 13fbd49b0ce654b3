/*
 * Schedules periodic refreshes of home data, metadata, other-language data and favorites on one
 * shared Timer. startTimerTasks cancels any previous timer, reads the cached home and meta
 * entities for the current language, registers a user-state listener that syncs favorites on
 * login, and schedules a mobile set and a WiFi set of tasks. Each task checks the network when it
 * fires. Mobile tasks act only when WiFi is absent, mobile data is present and the mobile
 * preference is on; WiFi tasks act only when WiFi is available, so at most one set acts at a time.
 * Initial delays are zero when cached data is missing or stale.
 */
package com.ixleria.ldms.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.database.tables.MetaDataEntity;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.UserStateListener;
import com.ixleria.ldms.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataLoadingService {

    /**
     * Time interval constants for data loading services mobile data + wifi
     */
    public static final int MOBILE_HOME = 60 * 60 * 1000;
    /**
     * Mobile periods in milliseconds: home every hour, meta every six hours (21,600,000) and
     * favorites every five minutes.
     */
    public static final int MOBILE_META = 6 * 60 * 60 * 1000;
    public static final int MOBILE_FAVORITES = 5 * 60 * 1000;

    /**
     * WiFi periods: other-language data every three hours, home every 15 minutes, meta hourly and
     * favorites every minute.
     */
    public static final int WIFI_HOME_AND_META = 3 * 60 * 60 * 1000;
    public static final int WIFI_HOME = 15 * 60 * 1000;
    public static final int WIFI_META = 60 * 60 * 1000;
    public static final int WIFI_FAVORITES = 60 * 1000;

    public static final int HOME_OUT_OF_DATE = 60 * 60 * 1000;

    /**
     * Data loading service timer
     */
    private static Timer timer;

    /**
     * Data loading service current data
     */
    private static HomeDataEntity homeData;
    /**
     * Snapshots read once in initCurrentData; they only set the initial delays and are not
     * refreshed when later loads finish.
     */
    private static MetaDataEntity metaData;
    /**
     * Read and set inside the synchronized syncFavorites but cleared in callbacks outside that
     * lock, so volatile keeps the cleared value visible.
     */
    private static volatile boolean favoritesSyncInProgress;
    /**
     * Stays false until the first successful sync; while false, favorites tasks are scheduled with
     * a 10-second start delay.
     */
    private static boolean favoritesSyncedOnce;

    /**
     * A cancelled Timer cannot be reused, which is why initCurrentData creates a new one.
     */
    public static void stopTimerTasks() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public static void startTimerTasks() {
        // initCurrentData must run first because it creates the timer these methods schedule on
        // and loads the entities their delays depend on.
        initCurrentData();
        registerListeners();
        startMobileTimerTasks();
        startWiFiTimerTasks();
    }

    private static void initCurrentData() {
        stopTimerTasks();
        timer = new Timer();

        String languageCode = App.getAppLang();
        metaData = DBInstance.get().getMetaData(languageCode);
        homeData = DBInstance.get().getHomeData(languageCode);
    }

    private static void registerListeners() {
        // Keyed by this class name, so repeated starts replace the listener instead of adding
        // another.
        App.USER_STATE_LISTENERS.put(DataLoadingService.class.getName(), new UserStateListener() {
            @Override
            public void onUserStateChange() {
                if (App.isLoggedIn()) {
                    syncFavorites();
                }
            }
        });
    }

    /**
     * Returns 0 when home data is missing or older than the interval, otherwise the interval.
     */
    private static int getHomeTimerDelay(int interval) {
        if (homeData == null) {
            return 0;
        } else {
            // Example with a 15-minute interval: data updated 20 minutes ago gives 20 > 15, so the
            // delay is 0; data updated 5 minutes ago waits the full 15 minutes.
            return ((new Date()).getTime() - homeData.getUpdateDate().getTime() > interval) ? 0 : interval;
        }
    }

    /**
     * Returns 0 when meta data is missing or older than the interval, otherwise the interval.
     */
    private static int getMetaTimerDelay(int interval) {
        if (metaData == null) {
            return 0;
        } else {
            // Same age test as getHomeTimerDelay, applied to the cached metadata's update date.
            return ((new Date()).getTime() - metaData.getUpdateDate().getTime() > interval) ? 0 : interval;
        }
    }

    private static int getFavoritesTimerDelay(int interval) {
        // Example: before any successful sync this returns 10000 ms whatever the interval;
        // afterwards WIFI_FAVORITES gives 60000.
        return !favoritesSyncedOnce ? 10 * 1000 : interval;
    }

    private static void startMobileTimerTasks() {
        // Fixed-rate scheduling; a delay of 0 makes the first run happen immediately.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isMobileDataEnabled()) {
                    loadHomeData();
                }
            }
        }, getHomeTimerDelay(MOBILE_HOME), MOBILE_HOME);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isMobileDataEnabled()) {
                    loadMetaData();
                }
            }
        }, getMetaTimerDelay(MOBILE_META), MOBILE_META);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isMobileDataEnabled()) {
                    syncFavorites();
                }
            }
        }, getFavoritesTimerDelay(MOBILE_FAVORITES), MOBILE_FAVORITES);
    }

    /**
     * Mobile counts as usable only when WiFi is absent, so on WiFi only the WiFi tasks load data.
     */
    private static boolean isMobileDataEnabled() {
        return !NetworkUtils.isWiFiAvailable(App.getSelf()) &&
                NetworkUtils.isMobileDataAvailable(App.getSelf()) &&
                App.isMobileInternetEnabled();
    }

    private static void startWiFiTimerTasks() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (NetworkUtils.isWiFiAvailable(App.getSelf())) {
                    loadHomeData();
                }
            }
        }, getHomeTimerDelay(WIFI_HOME), WIFI_HOME);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (NetworkUtils.isWiFiAvailable(App.getSelf())) {
                    loadMetaData();
                }
            }
        }, getMetaTimerDelay(WIFI_META), WIFI_META);

        // Starts after one full three-hour period rather than at once, and loads every supported
        // language except the current one.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (NetworkUtils.isWiFiAvailable(App.getSelf())) {
                    loadExceptCurrentData();
                }
            }
        }, WIFI_HOME_AND_META, WIFI_HOME_AND_META);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (NetworkUtils.isWiFiAvailable(App.getSelf())) {
                    syncFavorites();
                }
            }
        }, getFavoritesTimerDelay(WIFI_FAVORITES), WIFI_FAVORITES);
    }

    private static void loadHomeData() {
        ClientAPI.getHomeService().loadHomeData(App.getSelf(), ScreenLocker.LoadingType.NONE, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void response, Meta meta) {
                // Broadcasts the action after home data loads; errors are ignored, and the next
                // scheduled run tries again.
                Intent intent = new Intent().setAction("home_data_download_action");
                App.getSelf().sendBroadcast(intent);
            }

            @Override
            public void onError(ServiceException e) {

            }
        });
    }

    private static void loadMetaData() {
        ClientAPI.getHomeService().loadMetaData(App.getSelf(), ScreenLocker.LoadingType.NONE, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void response, Meta meta) {

            }

            @Override
            public void onError(ServiceException e) {

            }
        });
    }

    private static void loadExceptCurrentData() {
        ClientAPI.getHomeService().loadLanguagesData(App.getSelf(), getLanguagesExceptCurrent(), ScreenLocker.LoadingType.NONE, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void response, Meta meta) {

            }

            @Override
            public void onError(ServiceException e) {

            }
        });
    }

    /**
     * The synchronized method and the in-progress flag keep two favorites syncs from overlapping;
     * nothing runs while logged out.
     */
    public static synchronized void syncFavorites() {
        if (!favoritesSyncInProgress && App.isLoggedIn()) {
            favoritesSyncInProgress = true;
            // Uses the last resumed activity as context, which is null if no activity has resumed
            // yet.
            ClientAPI.getFavoritesService().syncFavoriteDocuments(App.getSelf().getCurrentActivity(), new ServiceCallback<Boolean>() {
                @Override
                public void onResponse(Boolean response, Meta meta) {
                    favoritesSyncedOnce = true;
                    favoritesSyncInProgress = false;
                    if (response) App.notifyFavoriteListeners();
                }

                @Override
                public void onError(ServiceException e) {
                    favoritesSyncInProgress = false;
                }
            });
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getSelf());
            String oldToken = sharedPrefs.getString("device_messaging_old_token", null);
            final String currentToken = sharedPrefs.getString("device_messaging_current_token", null);
            // Registers the messaging token only when it differs from the last registered one. For
            // example, current A with old null sends (A, null); on success A becomes the old
            // token, so the next run skips it.
            if (currentToken != null && !currentToken.equals(oldToken)) {
                ClientAPI.getUserService().registerDeviceToken(App.getSelf().getCurrentActivity(), currentToken, oldToken, new ServiceCallback<com.ixleria.ldms.android.api.model.Void>() {
                    @Override
                    public void onResponse(com.ixleria.ldms.android.api.model.Void response, Meta meta) {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("device_messaging_old_token", currentToken);
                        editor.apply();
                    }

                    @Override
                    public void onError(ServiceException e) {

                    }
                });
            }
        }
    }

    /**
     * Copies into an ArrayList because Arrays.asList is fixed-size; remove(Object) then drops the
     * current language if it is present.
     */
    private static List<String> getLanguagesExceptCurrent() {
        List<String> exceptLanguages = new ArrayList<>(Arrays.asList(App.getSelf().getResources().getStringArray(R.array.supported_locale_values)));
        exceptLanguages.remove(App.getAppLang());
        return exceptLanguages;
    }

}
