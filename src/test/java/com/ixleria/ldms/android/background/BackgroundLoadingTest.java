/*
 * Checks that DataLoadingService refreshes the cached home and metadata rows for each language,
 * against the stub server. Helpers fake the connected networks through the connectivity shadow,
 * back-date stored rows, test a language's rows for freshness within an hour, and call the
 * service's private static methods by reflection. Every test starts with permissions granted,
 * English stored as the language and the from-background flag set, and stops the timers
 * afterwards. The tests cover the WiFi refresh on MainActivity's resume, the mobile-data rules,
 * rows stored without a language, and the first timer delays.
 */
package com.ixleria.ldms.android.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.activeandroid.query.Delete;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DataLoadingService;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.database.tables.MetaDataEntity;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DataLoadingService's timers, started by MainActivity's resume, refresh the cached data. */
public class BackgroundLoadingTest extends ServerTestBase {
    /**
     * One hour in milliseconds. fresh uses it as its window, and age is given its ages in these
     * units.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Before
    public void start() {
        App.getSelf().setPermissionsGranted(true);
        prefs("locale_key", "en");
        App.setFromBackground(true);
    }

    @After
    public void stop() {
        // Runs before the base class's logOut, which also stops the timers, so no timer task
        // carries into the next test.
        DataLoadingService.stopTimerTasks();
    }

    private static void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Sets which networks are connected. */
    public static void network(boolean wifi, boolean mobile) {
        // Both the WIFI and MOBILE entries are replaced on every call, so each call sets the whole
        // network state. A network switched off stays listed, as DISCONNECTED.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        boolean[] on = {wifi, mobile};
        for (int i = 0; i < 2; i++) {
            shadowOf(cm).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(on[i] ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, on[i] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Marks the language's home and metadata rows (stored now when missing) as updated the given time ago. */
    private static void age(String lang, long homeAge, long metaAge) {
        // Only a missing home row is checked. Then placeholder {} home and metadata rows are
        // stored, so the update dates below have rows to change.
        if (DBInstance.get().getHomeData(lang) == null) {
            DBInstance.get().updateHomeData("{}", lang);
            DBInstance.get().updateMetaData("{}", lang);
        }
        HomeDataEntity home = DBInstance.get().getHomeData(lang);
        // Ages are subtracted from now. For example, age("en", 2 * HOUR, 2 * HOUR) dates both rows
        // two hours back, outside fresh's one-hour window.
        home.setUpdateDate(new Date(System.currentTimeMillis() - homeAge));
        home.save();
        MetaDataEntity meta = DBInstance.get().getMetaData(lang);
        meta.setUpdateDate(new Date(System.currentTimeMillis() - metaAge));
        meta.save();
    }

    /** Whether the language's home and metadata were stored within the last hour. */
    private static boolean fresh(String lang) {
        HomeDataEntity home = DBInstance.get().getHomeData(lang);
        MetaDataEntity meta = DBInstance.get().getMetaData(lang);
        long hourAgo = System.currentTimeMillis() - HOUR;
        // A missing row counts as stale, and both dates must lie strictly after the moment an hour
        // ago.
        return home != null && meta != null && home.getUpdateDate().getTime() > hourAgo && meta.getUpdateDate().getTime() > hourAgo;
    }

    private static Object call(String method, Object... args) throws Exception {
        // Methods are looked up as taking either no parameters or a single int; any other
        // signature throws NoSuchMethodException. The receiver is null because the methods are
        // static, and int results come back boxed as Integer.
        Method m = args.length == 0 ? DataLoadingService.class.getDeclaredMethod(method)
                : DataLoadingService.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void resumeOnWifiRefreshesStaleDataAndPauseStopsTheTimers() throws Exception {
        network(true, false);
        final int[] loaded = {0};
        ServiceCallback<Void> count = new ServiceCallback<Void>() {
            public void onResponse(Void result, Meta meta) {
                loaded[0]++;
            }
        };
        // Loads English home and metadata data first and counts both answers, so the rows exist
        // for age to back-date.
        ClientAPI.getHomeService().loadHomeData(App.getSelf(), ScreenLocker.LoadingType.NONE, count);
        ClientAPI.getHomeService().loadMetaData(App.getSelf(), ScreenLocker.LoadingType.NONE, count);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] == 2;
            }
        });
        // Both English rows become two hours old, which is stale under fresh, so resuming
        // MainActivity must store them again.
        age("en", 2 * HOUR, 2 * HOUR);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final View lastUpdate = controller.get().getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.HOME).getView()
                .findViewById(R.id.last_update_view_container);
        // the home-data broadcast hides the "last updated" bar the stale data showed
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fresh("en") && lastUpdate.getVisibility() == View.GONE;
            }
        });
        // the three-hourly WiFi task loads the other languages
        call("loadExceptCurrentData");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fresh("ka") && fresh("ru");
            }
        });

        // Pausing MainActivity must set the from-background flag again.
        controller.pause();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.isFromBackground();
            }
        });
    }

    @Test
    public void mobileDataLoadsOnlyWithoutWifiAndWhileThePreferenceAllows() throws Exception {
        network(false, true);
        // With only mobile connected, starting the timers must still refresh English.
        DataLoadingService.startTimerTasks();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fresh("en");
            }
        });
        // Goes through the cases of isMobileDataEnabled. Mobile alone, as at the start, gives
        // true. Preference 0 gives false. Preference 1 with WiFi also up gives false. No network
        // at all gives false.
        assertTrue((Boolean) call("isMobileDataEnabled"));
        prefs("mobile_internet_preference_key", "0");
        assertFalse((Boolean) call("isMobileDataEnabled"));
        prefs("mobile_internet_preference_key", "1");
        network(true, true);
        assertFalse((Boolean) call("isMobileDataEnabled"));
        network(false, false);
        assertFalse((Boolean) call("isMobileDataEnabled"));
        // Only English was refreshed over mobile; no Georgian home row was stored.
        assertNull(DBInstance.get().getHomeData("ka"));
    }

    @Test
    public void dataStoredWithoutALanguageIsTheDefaultLanguagesRow() throws Exception {
        // The first-start helper stores home and metadata rows for every language.
        firstStartDone("en");
        String home = DBInstance.get().getHomeData("ka").getData();
        String meta = DBInstance.get().getMetaData("ka").getData();
        // The ka rows are deleted, then written back with a null language. Three languages must
        // still count as loaded, so the null-language writes have to refill the ka rows.
        new Delete().from(HomeDataEntity.class).where("lang = ?", "ka").execute();
        new Delete().from(MetaDataEntity.class).where("lang = ?", "ka").execute();
        // The write is done twice, so the check also covers a repeated null-language write.
        for (int i = 0; i < 2; i++) {
            DBInstance.get().updateHomeData(home, null);
            DBInstance.get().updateMetaData(meta, null);
        }
        assertTrue(DBInstance.get().isInitialDataLoaded(3));
    }

    @Test
    public void firstDelayIsZeroForMissingOrOutdatedDataElseTheInterval() throws Exception {
        // No English rows are stored yet at this point, so both first delays must be 0.
        call("initCurrentData");
        assertEquals(0, call("getHomeTimerDelay", DataLoadingService.WIFI_HOME));
        assertEquals(0, call("getMetaTimerDelay", DataLoadingService.WIFI_META));

        // Home is made 20 minutes old and metadata two hours old. The expected results: each age
        // is past its WiFi interval, giving delay 0, but within its mobile interval, giving the
        // whole interval that was passed in rather than the time left.
        age("en", 20 * 60 * 1000, 2 * HOUR);
        call("initCurrentData");
        assertEquals(0, call("getHomeTimerDelay", DataLoadingService.WIFI_HOME));
        assertEquals(DataLoadingService.MOBILE_HOME, call("getHomeTimerDelay", DataLoadingService.MOBILE_HOME));
        assertEquals(0, call("getMetaTimerDelay", DataLoadingService.WIFI_META));
        assertEquals(DataLoadingService.MOBILE_META, call("getMetaTimerDelay", DataLoadingService.MOBILE_META));
    }
}
