package com.ixleria.ldms.android;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.service.common.RequestQueue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.stubserver.ApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test class against the replacement API server (stubs/server), started afresh for the
 * class and named to the app through the ldms.api.url property.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("ldms.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's statics outlive a test: a favourites sync whose answer never came blocks the next. */
    @Before
    public void clearSync() throws Exception {
        Field inProgress = DataLoadingService.class.getDeclaredField("favoritesSyncInProgress");
        inProgress.setAccessible(true);
        inProgress.setBoolean(null, false);
    }

    /**
     * Ends the data timers a test started, waits for its requests, then its login, as leaving the
     * app would: an answer that came later would reach the next test, and Volley holds back an
     * identical request until the first is answered.
     */
    @After
    public void logOut() throws Exception {
        DataLoadingService.stopTimerTasks();
        waitForRequests();
        App.onLogout(App.getSelf());
    }

    /** Runs the main looper until the app's Volley queue holds no unanswered request. */
    protected static void waitForRequests() throws Exception {
        Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        final Set<?> requests = (Set<?>) current.get(RequestQueue.getInstance(App.getSelf()).getRequestQueue());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (requests) {
                    return requests.isEmpty();
                }
            }
        });
    }

    /**
     * What the first start leaves for a regular one: permissions granted, the home data and
     * metadata of every language stored, and lang the app's language.
     */
    protected static void firstStartDone(String lang) throws Exception {
        App.getSelf().setPermissionsGranted(true);
        final boolean[] loaded = {false};
        ClientAPI.getHomeService().loadInitialData(App.getSelf(), ScreenLocker.LoadingType.NONE,
                new ServiceCallback<Void>() {
                    @Override
                    public void onResponse(Void result, Meta meta) {
                        loaded[0] = true;
                    }
                });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0];
            }
        });
        PreferenceManager.getDefaultSharedPreferences(App.getSelf()).edit().putString("locale_key", lang).commit();
        App.getSelf().updateLocaleConfiguration(App.getSelf());
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
