/*
 * Checks how the launch activity routes against the stub server. With no stored language,
 * AppActivity's next started intent names InitActivity, which is then built to check its three
 * language buttons. With permissions granted and a stored locale, the intent names MainActivity,
 * whose action bar tabs and view pager are then driven in both directions.
 */
package com.ixleria.ldms.android;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.ixleria.ldms.android.activity.AppActivity;
import com.ixleria.ldms.android.activity.InitActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.fragment.info.InfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppActivity routes to InitActivity or to MainActivity with its five tabs. */
public class StartTest extends ServerTestBase {

    @Test
    public void withoutLanguageStartsInitActivityWithLanguageButtons() {
        // setup() runs create, start and resume. The started intent is read rather than followed,
        // so each target activity is built from that intent by hand.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());

        InitActivity init = Robolectric.buildActivity(InitActivity.class, next).setup().get();
        for (int id : new int[] {R.id.select_language_ka, R.id.select_language_en, R.id.select_language_ru}) {
            // Only checks that each of the three buttons has text, whatever that text is.
            assertNotNull(((Button) init.findViewById(id)).getText());
        }
    }

    @Test
    public void withStoredLanguageStartsMainActivity() {
        // Both conditions are stored before AppActivity is built, because the routing is decided
        // during its lifecycle. The language goes into the default shared preferences under
        // locale_key.
        App.getSelf().setPermissionsGranted(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("locale_key", "en").commit();
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ActionBar tabs = main.getActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
        assertEquals(5, tabs.getTabCount());
        // Selecting the INFO tab must move the pager to page 4, and moving the pager to SEARCH
        // must select tab 1, so tab and page stay in step in both directions.
        tabs.getTabAt(ViewPagerStatefulAdapter.INFO).select();
        assertEquals(4, pager.getCurrentItem());
        assertTrue(main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.INFO) instanceof InfoFragment);
        pager.setCurrentItem(ViewPagerStatefulAdapter.SEARCH);
        assertEquals(1, tabs.getSelectedNavigationIndex());
    }
}
