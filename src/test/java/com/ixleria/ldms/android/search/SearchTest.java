/*
 * Robolectric tests that drive MainActivity's search tab against the test server. They fill the
 * form fragment, run searches and check the results fragment's header, rows, paging and empty
 * view. They also cover the Home tab's published-today shortcut and the search instructions page
 * online and offline. form and results look views up inside the two fragments by their container
 * ids. waitForHeader and the waitUntil calls hold each check until the asynchronous result is on
 * screen. Every test gets a fresh MainActivity from start(), built after firstStartDone("en").
 */
package com.ixleria.ldms.android.search;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.SearchInstructionActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.adapter.spinner.SpinnerItem;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.service.users.AdditionalInfoType;
import com.ixleria.ldms.android.utils.C;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The search form, its results with paging, Home's published-today shortcut, the instructions. */
public class SearchTest extends ServerTestBase {
    /**
     * The activity under test, rebuilt by start() before every test, so no form or result state
     * carries over from one test to the next.
     */
    private MainActivity main;

    /** A regular start: the first start's data is stored, then MainActivity opens. */
    static MainActivity startMain() throws Exception {
        firstStartDone("en");
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // and their views exist before any test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before
    public void start() throws Exception {
        main = startMain();
    }

    /**
     * Looks the id up inside the fragment in search_form_container; it throws NullPointerException
     * if that fragment or its view does not exist yet.
     */
    private View form(int id) {
        return main.getFragmentManager().findFragmentById(R.id.search_form_container).getView().findViewById(id);
    }

    /**
     * Same lookup as form, but inside the fragment in search_result_container, which holds the
     * header, the list and its empty view.
     */
    private View results(int id) {
        return main.getFragmentManager().findFragmentById(R.id.search_result_container).getView().findViewById(id);
    }

    private PullToRefreshListView resultList() {
        return (PullToRefreshListView) results(R.id.search_result_pull_to_refresh_view);
    }

    /** Waits for the header to read "Found: found, shown: shown". */
    private void waitForHeader(int found, int shown) throws Exception {
        // The text is built from the app's string resources, so it follows the active locale; with
        // found 6 and shown 5 it is found_totally + ": 6, " + displaying + ": 5".
        final String text = main.getString(R.string.found_totally) + ": " + found + ", " + main.getString(R.string.displaying) + ": " + shown;
        final TextView header = (TextView) results(R.id.search_result_header_text_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Visibility is checked as well as the text, since the header is hidden while
                // nothing is found (see the no-match test).
                return header.getVisibility() == View.VISIBLE && header.getText().toString().equals(text);
            }
        });
    }

    /** The title the row shows. */
    private String title(int row) {
        ListView list = resultList().getRefreshableView();
        // The list's adapter is a HeaderViewListAdapter, so the row index goes to the wrapped
        // adapter and 0 is the first document rather than a header view.
        View view = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(row, null, list);
        // Drops the leading C.DOT_IN_CIRCLE marker from the title text; a text shorter than the
        // marker throws StringIndexOutOfBoundsException.
        return ((TextView) view.findViewById(R.id.document_title)).getText().toString().substring(C.DOT_IN_CIRCLE.length());
    }

    /** Drags the list 600 pixels up (to its end) or down, twice: the first scrolls, the second pulls. */
    private void pull(boolean up) {
        PullToRefreshListView list = resultList();
        // Each gesture starts at the list's centre and moves 60 px per step; with up, y ends 600
        // px above the centre after ten steps.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f, dy = up ? -60 : 60;
        for (int gesture = 0; gesture < 2; gesture++) {
            // All events of one gesture share this down time. The moves are 10 ms apart and the UP
            // comes at 200 ms, so the touch handling sees one continuous drag.
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy * 10, 0));
        }
    }

    private void pickDate(int viewId, int year, int month, int day) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1,1) is sent instead of performClick, and idle() then runs the
        // main looper's pending work so the date dialog exists when it is fetched.
        form(viewId).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(main.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.select), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The month is zero-based as in DatePicker, so (2008, 0, 5) is shown as "05-01-2008",
        // day-month-year, as asserted below.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void formSearchListsRowsAndARowOpensItsDocument() throws Exception {
        ((EditText) form(R.id.query_word_view)).setText(" public  register ");
        ((Spinner) form(R.id.query_word_target_spinner)).setSelection(2);
        ((Spinner) form(R.id.document_filter_spinner)).setSelection(1);
        ((Spinner) form(R.id.sort_spinner)).setSelection(3);
        pickDate(R.id.signing_date_from_view, 2008, 0, 5);
        pickDate(R.id.signing_date_to_view, 2019, 11, 31);
        pickDate(R.id.publish_date_from_view, 2000, 0, 1);
        // The clear button empties only the publish dates; the signing dates picked above stay,
        // which the two asserts check.
        form(R.id.publish_date_clear_button).performClick();
        assertEquals("05-01-2008", ((EditText) form(R.id.signing_date_from_view)).getText().toString());
        assertEquals("", ((EditText) form(R.id.publish_date_from_view)).getText().toString());
        ((EditText) form(R.id.query_word_view)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Signed 2008-2019 with both words in title or text, by type name: Code, Explanation, Law.
        waitForHeader(3, 3);
        // Titles are read through the wrapped adapter, so rows 0 to 2 are the three documents in
        // the order the sort spinner chose.
        assertEquals("Tax Code", title(0));
        assertEquals("Explanatory note on the Public Register", title(1));
        assertEquals("Law on the Public Register", title(2));
        // The pane slides closed over the next frames and the "search" indicator appears.
        View search = main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.SEARCH).getView();
        SlidingPaneLayout pane = (SlidingPaneLayout) search.findViewById(R.id.search_sliding_layout);
        View indicator = search.findViewById(R.id.search_sliding_indicator);
        // At most 50 frames of 20 ms, one simulated second. computeScroll is called by hand
        // because no draw pass here advances the pane's slide.
        for (int frame = 0; frame < 50 && indicator.getVisibility() != View.VISIBLE; frame++) {
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(20));
            pane.computeScroll();
        }
        assertFalse(pane.isOpen());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // A gone progress bar shows that loading has ended, not only that the rows are drawn.
        assertEquals(View.GONE, search.findViewById(R.id.progress_bar_container).getVisibility());

        ListView list = resultList().getRefreshableView();
        // Position 3 is a ListView position, and ListView positions count the header views of the
        // HeaderViewListAdapter, unlike the row index title() takes.
        list.performItemClick(null, 3, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in Robolectric's queue, so checking again on a later pass
                // sees the same intent.
                Intent next = shadowOf(main).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(DocumentActivity.class.getName());
            }
        });
    }

    @Test
    public void pullUpPagesToTheLastPageAndPullDownSearchesAgain() throws Exception {
        // A search with the default form, without any words or dates.
        form(R.id.document_search_button).performClick();
        // Main documents (all but the amending law), five a page, newest signing first.
        waitForHeader(6, 5);
        // Pulling up at the end loads the next page, here the one remaining document, so shown
        // goes from 5 to 6.
        pull(true);
        waitForHeader(6, 6);
        assertEquals("Law on the Public Register", title(5));
        // After the last page only PULL_FROM_START is left, so pulling up again would not ask for
        // more rows.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, resultList().getMode());
        // Pulling down searches again from the first page, so shown drops back to 5.
        pull(false);
        waitForHeader(6, 5);
    }

    @Test
    public void noMatchShowsTheEmptyViewAndClearResetsTheForm() throws Exception {
        ((EditText) form(R.id.number_spinner)).setText("no such number");
        ((Spinner) form(R.id.status_spinner)).setSelection(1);
        ((AutoCompleteTextView) form(R.id.document_issuer_view)).setText("Parliament");
        form(R.id.document_search_button).performClick();
        // The empty view is found inside the pull-to-refresh view, not among the results
        // fragment's own views.
        final TextView empty = (TextView) resultList().findViewById(R.id.empty_list_text_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isShown is true only when the view and each of its ancestors are visible, not
                // only the view itself.
                return empty.isShown();
            }
        });
        assertEquals(main.getString(R.string.documents_not_found_info), empty.getText().toString());
        assertFalse(results(R.id.search_result_header_text_view).isShown());

        form(R.id.document_search_clear_button).performClick();
        assertEquals("", ((EditText) form(R.id.number_spinner)).getText().toString());
        assertEquals("", ((EditText) form(R.id.document_issuer_view)).getText().toString());
        // After clearing, the status spinner reports no selected item at all, rather than its
        // first entry.
        assertEquals(null, ((Spinner) form(R.id.status_spinner)).getSelectedItem());
    }

    @Test
    public void publishedTodayRowSearchesThatTypeAndDate() throws Exception {
        View home = main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.HOME).getView();
        ExpandableListView list = ((PullToRefreshExpandableListView) home.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        // Runs the main looper's pending work so the Home list's groups are in place before a flat
        // position is computed from the packed one.
        shadowOf(main.getMainLooper()).idle();
        // Group 0 is News, group 1 the published-today figures; its first row is Law.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);

        waitForHeader(1, 1);
        // The shortcut switches the action bar's navigation to index 1, the tab whose form and
        // results are checked next.
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        assertEquals("Law amending the Tax Code", title(0));
        assertEquals("law", ((SpinnerItem) ((Spinner) form(R.id.document_type_spinner)).getSelectedItem()).getId());
        assertEquals(1, ((Spinner) form(R.id.document_filter_spinner)).getSelectedItemPosition());
        // The shortcut fills only the publish-from date, written day-month-year, along with the
        // type and filter spinners checked above.
        assertEquals("15-02-2024", ((EditText) form(R.id.publish_date_from_view)).getText().toString());
    }

    @Test
    public void instructionsShowTheServersPageAndTheStoredCopyOffline() throws Exception {
        // Robolectric only records the started intent, so the test builds
        // SearchInstructionActivity from that intent itself.
        form(R.id.document_search_help_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchInstructionActivity.class.getName(), intent.getComponent().getClassName());
        SearchInstructionActivity online = Robolectric.buildActivity(SearchInstructionActivity.class, intent).setup().get();
        final ShadowWebView page = shadowOf((WebView) online.findViewById(R.id.conditions_view));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The page loads asynchronously; the wait ends once loadDataWithBaseURL has been
                // called on the WebView.
                return page.getLastLoadDataWithBaseURL() != null;
            }
        });
        String body = "<p>Type words; every word must occur in the title or the text.</p>";
        assertEquals(body, page.getLastLoadDataWithBaseURL().data);
        // The body shown is also the one stored in the database, which is the copy the offline
        // case below falls back to.
        assertEquals(body, DBInstance.get().getAdditionalInfo(AdditionalInfoType.SEARCH_INSTRUCTIONS).getBody());

        // The Info tab's button opens the same page. Offline, in Russian, the stored English copy
        // is shown with the language toast.
        main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.INFO).getView().findViewById(R.id.search_instruction).performClick();
        // getNextStartedActivity removes the intent from the queue, unlike peek, so the next call
        // sees only newer starts.
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchInstructionActivity.class.getName(), intent.getComponent().getClassName());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the mobile and the Wi-Fi NetworkInfo are set to null, so the activity finds no
        // connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The locale preference is written before the activity is built, so it asks for Russian,
        // which the stored English copy does not match.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("locale_key", "ru").commit();
        SearchInstructionActivity offline = Robolectric.buildActivity(SearchInstructionActivity.class, intent).setup().get();
        // Offline the stored copy is shown while the activity is set up, so no wait is needed
        // before reading the WebView.
        assertEquals(body, shadowOf((WebView) offline.findViewById(R.id.conditions_view)).getLastLoadDataWithBaseURL().data);
        assertEquals(offline.getString(R.string.can_not_load_data_in_requested_language), ShadowToast.getTextOfLatestToast());
    }
}
