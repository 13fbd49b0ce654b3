package com.ixleria.ldms.android.comments;

import android.app.Dialog;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.model.document.DocumentMenuItemType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In the document screen: read, add, edit / delete and rate a part's comments. */
public class DocumentCommentsTest extends CommentsTestBase {
    /**
     * Set by each test through openDocument before any helper below uses it.
     */
    private DocumentActivity activity;

    /**
     * Looks the view up on every call instead of keeping it, so a fragment replaced in the
     * container is picked up.
     */
    private final Callable<View> detail = new Callable<View>() {
        public View call() {
            return detailView();
        }
    };

    private View detailView() {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.detailed_menu_container);
        // Null while no fragment is attached, which rows treats as not ready yet.
        return fragment == null ? null : fragment.getView();
    }

    private ListView thread(int count) throws Exception {
        return rows(detail, R.id.document_menu_user_comments_list, count);
    }

    private WebView webView() {
        // The WebView is taken as the first child of the web view container.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    /** A tap on the comment badge of a part in the text. */
    private void tapBadge(String partId) {
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "comment://" + partId);
        idle();
    }

    private void send(String comment) {
        ((EditText) detailView().findViewById(R.id.comment_edit_text)).setText(comment);
        detailView().findViewById(R.id.comment_add_submit).performClick();
    }

    private Dialog longPress(ListView list, int position) {
        // The row view comes from getChildAt(position), which matches the adapter position only
        // while the list shows row 0 at the top. If the press opens no dialog, the latest earlier
        // dialog is returned.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void readCommentsLoggedOutThenLoginOrRegisterFromFooter() throws Exception {
        activity = openDocument("2", null, null);
        int comments = 0;
        // Finds the index of the COMMENTS entry in the document menu; the loop expects one to
        // exist.
        while (activity.getDocumentMenuItems().get(comments).getType() != DocumentMenuItemType.COMMENTS) {
            comments++;
        }
        assertTrue(shadowOf(activity).clickMenuItem(comments));
        ListView summary = rows(detail, R.id.document_menu_comments_list_view, 1);
        View part = summary.getChildAt(0);
        assertEquals("Article 1. Scope", text(part, R.id.part_title));
        assertEquals("1", text(part, R.id.comments_number));
        assertEquals("2019-07-02 14:00", text(part, R.id.last_comment_date));
        // The summary holds one part with one comment; clicking it opens that part's thread.
        summary.performItemClick(part, 0, 0);

        ListView thread = thread(1);
        // A row shows the author's name, a newline, then the text. While logged out, the rate
        // control is hidden.
        assertEquals("Giorgi Kapanadze\nIs this also valid for land plots?", text(thread.getChildAt(0), R.id.comment));
        assertEquals(View.GONE, thread.getChildAt(0).findViewById(R.id.comment_rate).getVisibility());
        TextView info = (TextView) thread.findViewById(R.id.comment_logged_out_info);
        // The footer's second link opens UserFormActivity. The first shows the login dialog that
        // submitLogin fills in, after which the thread offers the edit box.
        ClickableSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class);
        links[1].onClick(info);
        assertEquals(UserFormActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        links[0].onClick(info);
        submitLogin("nino", "nino123");
        assertTrue(thread(1).findViewById(R.id.comment_edit_text) != null);
    }

    @Test
    public void addCommentFromThePartsBadge() throws Exception {
        activity = openDocument("3", "nino", "nino123");
        tapBadge("art2");
        thread(0);
        // An empty text is refused with a toast.
        send("");
        assertEquals(activity.getString(R.string.please_enter_text), ShadowToast.getTextOfLatestToast());

        // The [/Q] and [Q] markers must come back unchanged in the row.
        send("Also free of charge?[/Q] [Q]Article 2[/Q]");
        ListView thread = thread(1);
        assertEquals("Nino Beridze\nAlso free of charge?[/Q] [Q]Article 2[/Q]", text(thread.getChildAt(0), R.id.comment));
        assertEquals("", ((EditText) thread.findViewById(R.id.comment_edit_text)).getText().toString());
        // After the add, the page's part statistics are updated through a javascript: URL whose
        // JSON carries comments:1 for art2. The edit box is cleared as well.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().matches("javascript:window.API.updatePartStatistics\\(\"art2\", \\{.*\"comments\":1}\\)"));
        assertEquals(activity.getString(R.string.thanks_for_your_comment), ShadowToast.getTextOfLatestToast());

        // a comment whose author is missing from the authors list is drawn without a name
        ((Comment) thread.getAdapter().getItem(0)).setUser(null);
        assertEquals("Also free of charge?[/Q] [Q]Article 2[/Q]", text(thread.getAdapter().getView(0, null, thread), R.id.comment));
    }

    @Test
    public void editThenDeleteOwnCommentByLongPress() throws Exception {
        activity = openDocument("1", "giorgi", "giorgi123");
        tapBadge("art3");
        // Of art3's two comments, row 1 is giorgi's own. Its long-press dialog offers edit, which
        // brings up the edit form.
        longPress(thread(2), 1).findViewById(R.id.edit_comment_action).performClick();
        idle();
        ((EditText) detailView().findViewById(R.id.edit_comment)).setText("Only for income received later.");
        detailView().findViewById(R.id.update_comment_button).performClick();
        assertEquals("Giorgi Kapanadze\nOnly for income received later.", text(thread(2).getChildAt(1), R.id.comment));

        // Row 0 is someone else's comment, so a long press on it must show no new dialog and the
        // count of shown dialogs stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        longPress(thread(2), 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Deleting row 1 leaves only Nino's comment, and the part's count in the page drops to 1.
        longPress(thread(2), 1).findViewById(R.id.delete_comment).performClick();
        assertEquals("Nino Beridze\nThe new rate applies from the next month :)", text(thread(1).getChildAt(0), R.id.comment));
        assertTrue(shadowOf(webView()).getLastLoadedUrl().matches("javascript:window.API.updatePartStatistics\\(\"art3\", \\{.*\"comments\":1}\\)"));
    }

    /** Taps the row's "+ 1" / "- 1" and waits for the server's answer; returns the redrawn row. */
    private View rate(View row) throws Exception {
        // The rating request shows the progress bar, and the wait ends once it is hidden again.
        // The thread is then read afresh, because the row has been redrawn.
        row.findViewById(R.id.comment_rate).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progress_bar_container).getVisibility() == View.GONE;
            }
        });
        return thread(1).getChildAt(0);
    }

    @Test
    public void rateTogglesAndTheCountFollows() throws Exception {
        activity = openDocument("2", "nino", "nino123");
        tapBadge("art1");
        View row = thread(1).getChildAt(0);
        // The control shows what the next tap will do. "- 1" appears while the comment is rated by
        // this user. "+ 1" appears once the rating is withdrawn, and the rating count is then
        // hidden.
        assertEquals("- 1", text(row, R.id.comment_rate));
        row = rate(row);
        assertEquals("+ 1", text(row, R.id.comment_rate));
        assertEquals(View.GONE, row.findViewById(R.id.comment_rating).getVisibility());
        // The badge is tapped again before the second rating, which reopens the thread.
        tapBadge("art1");
        row = rate(thread(1).getChildAt(0));
        assertEquals("- 1", text(row, R.id.comment_rate));
        assertEquals("1", text(row, R.id.comment_rating));
    }

    /** The branch the comment screens share: 403 on a comment action drops App.USER (credentials stay), tells, shows the logged-out footer; a rating is undone. */
    @Test
    public void expiredSessionOnRateOrAddLogsOutLocally() throws Exception {
        activity = openDocument("2", "nino", "nino123");
        tapBadge("art1");
        // The server's session ends while App.USER still holds nino, so the next rate request
        // fails.
        expireSession();
        thread(1).getChildAt(0).findViewById(R.id.comment_rate).performClick();
        waitForLogout();
        View row = thread(1).getChildAt(0);
        // After the local logout the row takes the logged-out look: the rating count 1 is shown
        // again and the rate control is hidden, so the tap's rating did not stay.
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment_rating).getVisibility());
        assertEquals("1", text(row, R.id.comment_rating));
        assertEquals(View.GONE, row.findViewById(R.id.comment_rate).getVisibility());
        assertEquals(activity.getString(R.string.session_has_expired_please_login), ShadowToast.getTextOfLatestToast());
        assertTrue(thread(1).findViewById(R.id.comment_logged_out_info) != null);
        // The stored username survives the local logout.
        assertEquals("nino", PreferenceManager.getDefaultSharedPreferences(activity).getString("username", null));

        // Repeats the same branch for an add: log in again, reopen the thread, expire the session,
        // then send.
        login(activity, "nino", "nino123");
        tapBadge("art1");
        expireSession();
        send("Lost?");
        waitForLogout();
        assertTrue(thread(1).findViewById(R.id.comment_logged_out_info) != null);
    }
}
