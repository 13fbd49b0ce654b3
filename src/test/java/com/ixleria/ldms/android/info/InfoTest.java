/*
 * Checks the Info tab of MainActivity: its phone and mail buttons, and the terms and conditions
 * screen. The setup first loads metadata from the test server and polls until getMetaData is
 * non-null, and only then builds the activity whose Info page the tests use. The contact buttons
 * are expected to start a chooser wrapping a dial or send intent. Opening the conditions must show
 * the HTML, cache it with its language, serve it again from that cache, and show a toast once the
 * cache is gone. Timer tasks of DataLoadingService are stopped after each test.
 */
package com.ixleria.ldms.android.info;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.activeandroid.query.Delete;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DataLoadingService;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.ConditionsActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.AdditionalInfoEntity;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.api.service.users.AdditionalInfoType;
import com.ixleria.ldms.android.background.BackgroundLoadingTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Info tab's contact buttons and the terms and conditions. */
public class InfoTest extends ServerTestBase {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        App.getSelf().setPermissionsGranted(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("locale_key", "en").commit();
        // The callback is left empty; completion is detected by polling getMetaData below.
        ClientAPI.getHomeService().loadMetaData(App.getSelf(), ScreenLocker.LoadingType.NONE, new ServiceCallback<Void>() {
            public void onResponse(Void result, Meta meta) {
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ClientAPI.getHomeService().getMetaData() != null;
            }
        });
        // Built only once metadata is present, so the Info page is created with the publisher's
        // contact data already available.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Stops the DataLoadingService timer tasks started during the test, so none of them keeps
        // running into the next test.
        DataLoadingService.stopTimerTasks();
    }

    private View info(int id) {
        // Looks the view up inside the INFO fragment's root view of the pager adapter.
        return main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.INFO).getView().findViewById(id);
    }

    /** The intent offered by the chooser the last click started. */
    private Intent chosen() {
        // getNextStartedActivity removes the recorded intent, so each click's chooser can be read
        // only once, in click order.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void contactButtonsDialAndMailThePublisher() {
        Button phone = (Button) info(R.id.phone_number);
        Button mail = (Button) info(R.id.mail);
        assertEquals("+995 32 200 00 00", phone.getText().toString());
        assertEquals("info@example.org", mail.getText().toString());

        phone.performClick();
        Intent dial = chosen();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The data URI's scheme-specific part is expected to carry the number exactly as the
        // button shows it.
        assertEquals("+995 32 200 00 00", dial.getData().getSchemeSpecificPart());

        mail.performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"info@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private ConditionsActivity conditions() {
        info(R.id.conditions).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConditionsActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent builds the ConditionsActivity, so it gets the extras the Info page
        // put in.
        return Robolectric.buildActivity(ConditionsActivity.class, intent).setup().get();
    }

    private static String shown(Activity activity) {
        WebView view = (WebView) activity.findViewById(R.id.conditions_view);
        // Gives "" while nothing has been loaded yet, so the contains check in the wait cannot
        // throw.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void conditionsAreShownAndCachedForOfflineUse() throws Exception {
        final ConditionsActivity online = conditions();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(online).contains("<h3>Terms</h3>");
            }
        });
        // The stored conditions record the current locale, en.
        assertEquals("en", DBInstance.get().getAdditionalInfo(AdditionalInfoType.CONDITIONS).getLanguage());

        BackgroundLoadingTest.network(false, false);
        // After the network change, a second screen is expected to show the terms at once, with no
        // wait, so they must come from the stored row.
        assertTrue(shown(conditions()).contains("<h3>Terms</h3>"));

        // Deleting every cached row leaves nothing to fall back on, so the third screen can only
        // report the can_not_load_data toast.
        new Delete().from(AdditionalInfoEntity.class).execute();
        conditions();
        assertEquals(main.getString(R.string.can_not_load_data), ShadowToast.getTextOfLatestToast());
    }
}
