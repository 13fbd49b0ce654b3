/*
 * Robolectric tests of the first launch. AppActivity starts InitActivity, which asks for
 * permissions; after a language button is tapped, data for every language is downloaded and
 * stored, and then MainActivity is started. start() drives this path up to the language screen.
 * waitForMainActivity watches the recorded intents for the MainActivity start. The second test
 * cuts the mobile network to get the error dialog, then restores it and retries.
 */
package com.ixleria.ldms.android.start;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.LocaleHelper;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.AppActivity;
import com.ixleria.ldms.android.activity.InitActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.database.tables.MetaDataEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start asks permissions, takes a language and caches every language's data. */
public class FirstStartTest extends ServerTestBase {

    private InitActivity start() {
        // AppActivity only records the intent it starts; that intent is used to build
        // InitActivity.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        InitActivity init = Robolectric.buildActivity(InitActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The permission screen's intent is taken off the queue here, so waitForMainActivity's
        // peek later sees MainActivity's intent first.
        shadowOf(init).getNextStartedActivity(); // the system's permission screen
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so every requested permission
        // is reported as granted.
        int[] granted = new int[asked.length];
        init.onRequestPermissionsResult(1, asked, granted);
        // This reads index 3, so it needs at least four permissions to have been asked; with fewer
        // it throws ArrayIndexOutOfBoundsException.
        assertEquals(PackageManager.PERMISSION_GRANTED, granted[3]);
        return init;
    }

    private void waitForMainActivity(final InitActivity init) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so the test can take it afterwards with
                // getNextStartedActivity to build MainActivity.
                Intent next = shadowOf(init).peekNextStartedActivity();
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
    }

    @Test
    public void pickedLanguageLoadsAllLanguagesAndOpensMainActivity() throws Exception {
        InitActivity init = start();
        init.findViewById(R.id.select_language_ka).performClick();
        waitForMainActivity(init);

        // Three rows in each table although only one language was picked, since every language's
        // data is stored on the first start.
        assertEquals(3, new Select().from(HomeDataEntity.class).execute().size());
        assertEquals(3, new Select().from(MetaDataEntity.class).execute().size());
        assertEquals("ka", App.getAppLang());
        // The first news title comes back as the Georgian copy, so the home data read through the
        // API is that of the picked language.
        assertEquals("რეესტრის ახალი ვერსია", ClientAPI.getHomeService().getHomeData().getNews().get(0).getTitle());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(init).getNextStartedActivity()).setup().get();
        // The picked language is applied to MainActivity's configuration, not only stored as the
        // app language.
        assertEquals("ka", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("შესვლა", ((TextView) main.findViewById(R.id.username_view)).getText().toString());
    }

    @Test
    public void withoutNetworkErrorDialogRetriesTheDownload() throws Exception {
        InitActivity init = start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original mobile NetworkInfo is kept so it can be put back before the retry.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        init.findViewById(R.id.select_language_ka).performClick();
        // The error dialog is fetched right after the click, without waiting: it appears while the
        // click is handled.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(init.getString(R.string.app_init_network_connection_problem),
                shadowOf(dialog).getMessage().toString());
        assertNull(LocaleHelper.getLocale(init)); // a failed attempt stores no language

        // The network is restored before the positive button is tapped, so the retry can download
        // and reach MainActivity.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMainActivity(init);
        assertTrue(ClientAPI.getHomeService().getMetaData() != null);
    }
}
