/*
 * Checks the Home tab of MainActivity against the test server that ServerTestBase provides. Before
 * each test, English home data is stored with loadLanguagesData, and the load helper turns that
 * service's callback into a Boolean the tests can assert. Failures are forced by pointing the
 * ldms.api.url system property at a path under the server, and a finally block always restores it.
 * The tests cover caching every language, drawing and pull-refreshing the list, colouring
 * documents with an unknown or absent state, the toast shown when a refresh fails, and opening a
 * news item.
 */
package com.ixleria.ldms.android.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.NewsItemActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.DateUtils;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Home tab drawn from the cached server data, its refresh, and a news item. */
public class HomeTest extends ServerTestBase {

    @Before
    public void cacheEnglishData() throws Exception {
        // Sets the app's permission flag before any activity is built, so every screen in these
        // tests sees permissions as granted.
        App.getSelf().setPermissionsGranted(true);
        // commit writes synchronously, so the English locale is already stored when the load below
        // and the activities read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("locale_key", "en").commit();
        // Every test therefore starts with the English home row cached, and it fails here if the
        // server does not answer.
        assertEquals(Boolean.TRUE, load("en"));
    }

    @After
    public void resetBackgroundFlag() {
        // The tests set this flag to false so that no background reload competes with them;
        // setting it back to true keeps that setting from leaking into the next test.
        App.setFromBackground(true);
    }

    /** Runs HomeService.loadLanguagesData; true when it reports the data loaded, false on error. */
    private static Boolean load(String... languages) throws Exception {
        // A one-element array because the anonymous callback can only capture final locals; null
        // means neither callback has fired yet, which is what waitUntil polls for.
        final Boolean[] outcome = {null};
        ClientAPI.getHomeService().loadLanguagesData(RuntimeEnvironment.getApplication(), Arrays.asList(languages),
                ScreenLocker.LoadingType.NONE, new ServiceCallback<Void>() {
                    @Override
                    public void onResponse(Void result, Meta meta) {
                        outcome[0] = true;
                    }

                    @Override
                    public void onError(ServiceException exception) {
                        outcome[0] = false;
                    }
                });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }

    @Test
    public void initialDataCountsAsLoadedOnlyWithEveryLanguageCached() throws Exception {
        String api = server.baseUrl();
        // From here every request goes to a path under the server that is expected to fail, so
        // only rows cached earlier can satisfy the load.
        System.setProperty("ldms.api.url", api + "missing/");
        try {
            // Only en was cached by the setup, so asking for en, ka and ru is expected to report
            // FALSE.
            assertEquals(Boolean.FALSE, load("en", "ka", "ru")); // only the earlier en rows are cached
        } finally {
            // Restored in finally, so a failed assertion cannot leave the later loads and tests
            // pointed at the failing path.
            System.setProperty("ldms.api.url", api);
        }
        assertEquals(Boolean.TRUE, load("en", "ka", "ru"));
        // After all three languages load, exactly three HomeDataEntity rows are expected;
        // reloading en did not add a fourth.
        assertEquals(3, new Select().from(HomeDataEntity.class).execute().size());
    }

    /**
     * Flattens a view tree depth-first, in child order, into the text of each TextView followed by
     * "|". A TextView is not searched further, and leaves that are not TextViews add nothing. For
     * example, a group holding TextViews "Law " and "1" would give "Law |1|".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Every row the Home list draws, group by group. */
    private static String rows(ExpandableListView list) {
        // Each group and child view is built straight from the adapter with a null convertView, so
        // the result does not depend on which groups the list has expanded or scrolled into view.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            out.append(text(adapter.getGroupView(g, true, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // isLastChild is true only for the final child of each group, matching how the
                // list itself would ask for that row.
                out.append(text(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list)));
            }
        }
        return out.toString();
    }

    /** The user's pull-to-refresh gesture. */
    private static void pullDown(View view) {
        // Sends 11 events at x=50: DOWN at y=10, nine MOVEs from 70 to 550, and UP at 610, which
        // is a 600-pixel drag downwards.
        for (int y = 10; y <= 610; y += 60) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                    y == 10 ? MotionEvent.ACTION_DOWN : y == 610 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, y, 0);
            view.dispatchTouchEvent(event);
            // Returns the event to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
    }

    @Test
    public void homeShowsServerDataAndPullRefreshesIt() throws Exception {
        // The setup cached only the English row, so this single row is the one the Home tab shows.
        HomeDataEntity row = new Select().from(HomeDataEntity.class).executeSingle();
        // 2 * 3600 * 1000 = 7,200,000 ms, so the cached data is dated two hours back.
        final Date stale = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        row.setUpdateDate(stale);
        row.save();
        App.setFromBackground(false); // no background reload: the refresh below is the only one
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper so the views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Documents: 7", ((TextView) main.findViewById(R.id.documents_total_count_view)).getText().toString());
        assertEquals("Log in", ((TextView) main.findViewById(R.id.username_view)).getText().toString());
        assertEquals("Last updated:  " + DateUtils.formatDateTime(stale),
                ((TextView) main.findViewById(R.id.last_update_time_view)).getText().toString());
        PullToRefreshExpandableListView pull = (PullToRefreshExpandableListView) main.findViewById(R.id.pull_to_refresh_view);
        // The whole list is compared as one string: the News group, the Published today counts,
        // and the normative and informative document groups with their detail lines.
        assertEquals("News|New version of the register|Search improved|Published today 3|Law  1|Code  1|Explanation  1|"
                + "New normative documents|\u2299 Tax Code|\u2022 Code  \u2022 Parliament \u2022 N382-I \u2022 17-09-2010|"
                + "\u2299 Law amending the Tax Code|\u2022 Law  \u2022 Parliament \u2022 N4120-IX \u2022 10-01-2024|"
                + "\u2299 Decree on electronic services|\u2022 Decree  \u2022 Government \u2022 N77 \u2022 20-11-2023|"
                + "New informative documents|\u2299 Explanation of the income tax|\u2022 Explanation  \u2022 Revenue Service \u2022 N12-E \u2022 14-02-2024|"
                + "\u2299 Explanatory note on the Public Register|\u2022 Explanation  \u2022 Ministry of Finance \u2022 N5-E \u2022 05-08-2019|",
                rows(pull.getRefreshableView()));

        pullDown(pull);
        // The progress container is expected to show immediately after the gesture, before the
        // refresh has finished.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar_container).getVisibility());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.progress_bar_container).getVisibility() == View.GONE;
            }
        });
        // A last-update time later than the stale date shows that the refresh stored fresh data.
        assertTrue(ClientAPI.getHomeService().getHomeData().getLastUpdateTime().after(stale));
        assertEquals(View.GONE, main.findViewById(R.id.last_update_view_container).getVisibility());
    }

    @Test
    public void newDocumentsOfAnUnknownOrNoStateShowInBlack() throws Exception {
        HomeDataEntity row = DBInstance.get().getHomeData("en");
        // the Tax Code's state becomes one the app does not know, the other states go
        row.setData(row.getData().replaceAll(",\"state\":\"(in|ex)\\w+\"", "").replace("\"state\":\"active\"", "\"state\":\"draft\""));
        row.save();
        App.setFromBackground(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        // Builds every row once; the text it returns is not checked here.
        rows(list);
        // Group 2 is New normative documents, and its child 0 is the Tax Code, as in the list
        // asserted above.
        View taxCode = list.getExpandableListAdapter().getChildView(2, 0, false, null, list);
        assertEquals(Color.BLACK, ((TextView) taxCode.findViewById(R.id.document_title)).getCurrentTextColor());
        // Loads English from the server again, so the cached row gets the server's data back in
        // place of the edited JSON.
        load("en");
    }

    @Test
    public void failedRefreshTellsTheUser() throws Exception {
        // The activity is built while the real URL is still set; only the refresh below meets the
        // failing path.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String api = server.baseUrl();
        System.setProperty("ldms.api.url", api + "missing/");
        try {
            PullToRefreshExpandableListView pull = (PullToRefreshExpandableListView) main.findViewById(R.id.pull_to_refresh_view);
            pullDown(pull);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Any toast ends the wait; which text it carries is checked after the URL has
                    // been restored.
                    return ShadowToast.getLatestToast() != null;
                }
            });
        } finally {
            System.setProperty("ldms.api.url", api);
        }
        assertEquals(main.getString(R.string.error_occurred_during_information_update), ShadowToast.getTextOfLatestToast());
        // After a failure the progress container is expected to be hidden again, as it is after a
        // successful refresh.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar_container).getVisibility());
    }

    @Test
    public void newsRowOpensNewsItem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        // Turns group 0, child 0 (the first news item) into a flat list position.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // Subtracts the first visible position because getChildAt counts only the rows currently
        // laid out on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);

        // The intent recorded from the click is used to build NewsItemActivity, as the system
        // would.
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewsItemActivity news = Robolectric.buildActivity(NewsItemActivity.class, intent).setup().get();
        assertEquals("New version of the register", news.getActionBar().getTitle());
        assertEquals("Published: 15-02-2024", ((TextView) news.findViewById(R.id.news_publish_date_view)).getText().toString());
        String body = shadowOf((WebView) news.findViewById(R.id.news_web_view)).getLastLoadDataWithBaseURL().data;
        // The image source in the loaded HTML is expected to begin with the test server's base
        // URL.
        assertEquals("<p>A new consolidated version of the Tax Code has been published.</p><img src=\""
                + server.baseUrl() + "img/news/1.png\">", body);
    }
}
