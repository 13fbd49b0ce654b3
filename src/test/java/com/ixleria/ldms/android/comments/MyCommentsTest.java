/*
 * Robolectric tests of the signed-in user's own comment list, which is reached from the Profile
 * actions on the main screen. tapProfileComments logs in and taps the Profile comments entry.
 * myComments then builds the activity from the intent that tap starts. Each test stores that
 * activity in the activity field, and screenView, contextMenu and rateFirst read it to find the
 * fragment in the comment container. The tests cover listing the comments, opening a document at a
 * part, editing and deleting through the context menu, rating, and what happens when the session
 * has expired.
 */
package com.ixleria.ldms.android.comments;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.MyCommentsActivity;
import com.ixleria.ldms.android.fragment.comment.MyCommentsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My comments from Profile (a row opens its document at that part), and editing, deleting and rating from there. */
public class MyCommentsTest extends CommentsTestBase {
    /**
     * Set by each test before screenView, contextMenu or rateFirst run; all of them look up the
     * fragment through it, so a null here fails them.
     */
    private MyCommentsActivity activity;

    /** Profile, logged in as user: taps "comments" (group 1, child 1). */
    static MainActivity tapProfileComments(String user, String password, boolean expired) throws Exception {
        MainActivity main = main();
        login(main, user, password);
        idle();
        // Expiring after the login but before the tap makes the tap itself meet an expired
        // session, as the last part of expiredSessionClosesMyComments needs.
        if (expired) {
            expireSession();
        }
        ExpandableListView actions = (ExpandableListView) main.findViewById(R.id.actions_list);
        // The packed position for group 1, child 1 is turned into the flat row index that
        // performItemClick expects; no row view is passed.
        actions.performItemClick(null, actions.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        return main;
    }

    /** The MyCommentsActivity that Profile's "comments" starts. */
    static MyCommentsActivity myComments(String user, String password) throws Exception {
        final MainActivity main = tapProfileComments(user, password, false);
        // The tap starts the next screen only after work the test must wait for, so it polls with
        // peek, which leaves the intent in place for getNextStartedActivity to take.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCommentsActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the activity through its whole start so the list fragment is attached
        // before rows is asked for.
        return Robolectric.buildActivity(MyCommentsActivity.class, started).setup().get();
    }

    /**
     * Passed to rows and waitUntil so each poll reads the container's current fragment, which
     * changes from the list to the edit form and back.
     */
    private final Callable<View> screen = new Callable<View>() {
        public View call() {
            return screenView();
        }
    };

    private View screenView() {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.comment_fragment_container);
        // Null until a fragment sits in the container, for example right after the screen is
        // built.
        return fragment == null ? null : fragment.getView();
    }

    /** A long press on the row, then the context menu item. */
    private void contextMenu(ListView list, final int position, int item) {
        // The same index serves as the child index and the adapter position; the two match only
        // while the list is scrolled to its top.
        final View row = list.getChildAt(position);
        MyCommentsFragment fragment = (MyCommentsFragment) activity.getFragmentManager().findFragmentById(R.id.comment_fragment_container);
        // Calls the fragment's handler directly instead of a real long press; the overridden
        // getMenuInfo gives it the AdapterContextMenuInfo it reads to know which row was chosen,
        // with id 0.
        fragment.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        });
    }

    @Test
    public void profileCommentsListsTheUsersCommentsAndARowOpensItsDocumentAtThatPart() throws Exception {
        activity = myComments("giorgi", "giorgi123");
        ListView list = rows(screen, R.id.comment_list, 2);
        assertEquals("Tax Code; Article 3. Income tax", text(list.getChildAt(0), R.id.document_name));
        assertEquals("Giorgi Kapanadze\nIs this also valid for land plots?", text(list.getChildAt(1), R.id.comment));
        assertEquals("+1", text(list.getChildAt(1), R.id.comment_rating));
        // Row 1 is the comment, not the document header in row 0, and it must open the document at
        // part art1.
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("art1", document.getStringExtra("part_id"));
        assertEquals("Law on the Public Register", DocumentCache.get(document.getStringExtra("doc_uid")).getTitle());
        // The document screen built from that intent must find its document in DocumentCache and
        // stay open.
        assertFalse(Robolectric.buildActivity(DocumentActivity.class, document).setup().get().isFinishing());
    }

    @Test
    public void editThenDeleteFromMyComments() throws Exception {
        activity = myComments("nino", "nino123");
        contextMenu(rows(screen, R.id.comment_list, 1), 0, R.string.edit_comment);
        // Lets the transaction that swaps in the edit form run before screenView reads it.
        idle();
        View form = screenView();
        assertEquals("The new rate applies from the next month :)", ((EditText) form.findViewById(R.id.edit_comment)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_comment)).setText("It applies from March.");
        form.findViewById(R.id.update_comment_button).performClick();
        // After the update, the container holds the list again with its single row carrying the
        // new text.
        ListView list = rows(screen, R.id.comment_list, 1);
        assertEquals("Nino Beridze\nIt applies from March.", text(list.getChildAt(0), R.id.comment));

        contextMenu(list, 0, R.string.delete_comment);
        rows(screen, R.id.comment_list, 0);
        assertEquals(View.VISIBLE, screenView().findViewById(R.id.empty_list_text_view).getVisibility());
        // A fresh screen still shows no rows, so the delete reached the server and did not only
        // clear the local list.
        activity = myComments("nino", "nino123");
        rows(screen, R.id.comment_list, 0);
    }

    /** Taps the first row's rate and waits until the server's answer has relabelled it. */
    private View rateFirst(ListView list, final String label) throws Exception {
        list.getChildAt(0).findViewById(R.id.comment_rate).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // rows is read again on each poll because the list may be rebuilt; spaces are
                // removed so a spaced label such as "- 1" still matches "-1".
                return text(rows(screen, R.id.comment_list, 2).getChildAt(0), R.id.comment_rate).replace(" ", "").equals(label);
            }
        });
        return list.getChildAt(0);
    }

    @Test
    public void rateFromMyCommentsToggles() throws Exception {
        activity = myComments("giorgi", "giorgi123");
        ListView list = rows(screen, R.id.comment_list, 2);
        // First tap: the rate button reads "-1" and the rating shows "+1". Second tap: the button
        // reads "+1" again and the rating text is empty.
        assertEquals("+1", text(rateFirst(list, "-1"), R.id.comment_rating));
        assertEquals("", text(rateFirst(list, "+1"), R.id.comment_rating));
    }

    /**
     * The shared session-expired branch in My comments: rate, delete and edit each drop App.USER, tell and close the screen;
     * loading the list without a session logs out for good (stored credentials too).
     */
    @Test
    public void expiredSessionClosesMyComments() throws Exception {
        // Action 0 rates, 1 deletes and 2 edits and then updates; each round logs in again and
        // builds a new screen, because the round before closed it.
        for (int action = 0; action < 3; action++) {
            activity = myComments("giorgi", "giorgi123");
            ListView list = rows(screen, R.id.comment_list, 2);
            // Expiring only after the list has loaded means that only the chosen action meets the
            // expired session.
            expireSession();
            if (action == 0) {
                list.getChildAt(1).findViewById(R.id.comment_rate).performClick();
            } else if (action == 1) {
                contextMenu(list, 1, R.string.delete_comment);
            } else {
                contextMenu(list, 1, R.string.edit_comment);
                idle();
                screenView().findViewById(R.id.update_comment_button).performClick();
            }
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
            assertNull(App.USER);
            assertEquals(activity.getString(R.string.session_has_expired_please_login), ShadowToast.getTextOfLatestToast());
        }
        // This time the session expires before the tap, so loading the list itself fails: the user
        // is logged out, the stored username is gone, and no screen is started.
        MainActivity main = tapProfileComments("giorgi", "giorgi123", true);
        waitForLogout();
        assertEquals(main.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("username", null));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
