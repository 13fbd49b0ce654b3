/*
 * Robolectric tests of the rules the document screens rest on. They cover which menu items a
 * document's relations produce, which publication counts as the loaded one, the branches of the
 * paid-content check in DocumentErrorHandler, and BuyingDialog. They also cover the contents
 * tree's expand and collapse, and the list-state managers surviving Java serialization. Test
 * documents are parsed from short lenient JSON by one shared Gson. The tests set the static
 * App.USER and C.URL.SITE_URL, so logOut resets both after each test.
 */
package com.ixleria.ldms.android.document;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.adapter.comments.CommentsListStateManager;
import com.ixleria.ldms.android.adapter.document.explanation.ExplanationDocumentListStateManager;
import com.ixleria.ldms.android.adapter.document.related.RelatedDocumentsListStateManager;
import com.ixleria.ldms.android.adapter.document.tree.StandardTreeViewAdapter;
import com.ixleria.ldms.android.adapter.document.tree.TreeBuilder;
import com.ixleria.ldms.android.adapter.document.tree.TreeStateManager;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.api.model.home.ServiceType;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.model.document.DocumentMenuItem;
import com.ixleria.ldms.android.utils.C;
import com.ixleria.ldms.android.utils.DocumentErrorHandler;
import com.ixleria.ldms.android.utils.DocumentUtils;
import com.ixleria.ldms.android.view.BuyingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the document screens rest on: menu items, loaded publication, paid-check branches, the contents tree. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
    /**
     * Gson's fromJson(String) reads leniently, which lets the test JSON use unquoted keys and
     * single-quoted strings.
     */
    private static final Gson GSON = new Gson();
    /**
     * The value meaning no orientation lock; the paid-check and buying tests expect it once a
     * dialog has closed.
     */
    private static final int FREE = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @After
    public void logOut() {
        // These statics outlive a single test; a user left set would send the next paid check down
        // the logged-in branch.
        App.USER = null;
        C.URL.SITE_URL = null;
    }

    private static Document document(String json) {
        return GSON.fromJson(json, Document.class);
    }

    private static void idle() {
        // Runs tasks posted to the main looper, such as the listeners that fire after a dialog is
        // cancelled or a button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String menuOf(String relations) {
        Document doc = document("{id:'9',loadedPublicationID:'b',relations:" + relations + "}");
        // The value DocumentCache.put returns is what the activity receives as doc_uid, so the
        // screen is built from the cached document.
        Intent intent = new Intent().putExtra("doc_uid", DocumentCache.put("rules", doc));
        List<String> types = new ArrayList<>();
        // create is enough here: getDocumentMenuItems is read right after the activity is created.
        for (DocumentMenuItem item : Robolectric.buildActivity(DocumentActivity.class, intent).create().get().getDocumentMenuItems()) {
            types.add(item.getType().name());
        }
        // For example "[INFO, COMMENTS]" for a document with only its loaded publication.
        return types.toString();
    }

    @Test
    public void menuItemsFollowTheLoadedPublicationAndTheRelations() {
        // counts that are null or 0 add no menu; what a publication has counts only for the loaded one (b)
        assertEquals("[INFO, COMMENTS]", menuOf("{publications:[{id:'b'}],"
                + "partStatistics:[{partId:'p',backReferences:{href:'r'},explanations:{count:0}}]}"));
        // Here publication b has a structure, enclosures and resolved issues (TREE, HELPER,
        // CORRECTION), and changers adds CHANGES. Two publications add CHOOSE_VERSION, p's
        // back-reference count of 2 adds BACK_REFERENCES and q's explanation count of 1 adds
        // EXPLANATION.
        assertEquals("[INFO, TREE, CHANGES, CHOOSE_VERSION, HELPER, CORRECTION, COMMENTS, BACK_REFERENCES, EXPLANATION]",
                menuOf("{publications:[{id:'a',structure:{href:'s'}},{id:'b',structure:{href:'s'},enclosures:[{name:'e'}],"
                        + "resolvedIssues:[{description:'d'}]}],changers:[{title:'c'}],"
                        + "partStatistics:[{partId:'p',backReferences:{count:2}},{partId:'q',explanations:{count:1}}]}"));
        // Everything here belongs to publication a, which is not loaded, so only CHOOSE_VERSION
        // comes from the two publications.
        assertEquals("[INFO, CHOOSE_VERSION, COMMENTS]", menuOf("{publications:[{id:'a',structure:{href:'s'},"
                + "enclosures:[{name:'e'}],resolvedIssues:[{description:'d'}]},{id:'b'}]}"));
    }

    @Test
    public void loadedPublicationIsTheOneTheDocumentNames() {
        // The match is by id: '2' picks the middle entry, whose date is 'x'.
        Document doc = document("{loadedPublicationID:'2',relations:{publications:[{id:'1'},{id:'2',date:'x'},{id:'3'}]}}");
        assertEquals("x", DocumentUtils.getLoadedPublication(doc).getDate());
        // A loaded id that no publication carries gives null, not the first publication.
        assertNull(DocumentUtils.getLoadedPublication(document("{loadedPublicationID:'4',relations:{publications:[{id:'1'}]}}")));
    }

    /** Runs the paid check on the messages; returns what reached the caller. */
    private static List<Document> check(Activity activity, Document doc, String messages) {
        final List<Document> handed = new ArrayList<>();
        // The messages array is wrapped into Meta JSON; the callback only collects the documents
        // it is handed.
        DocumentErrorHandler.handleDocumentErrors(activity, doc, GSON.fromJson("{messages:" + messages + "}", Meta.class),
                new DocumentErrorHandler.DocumentErrorCallback() {
                    @Override
                    public void onHandledErrors(Document document) {
                        handed.add(document);
                    }
                });
        // Empty means the callback has not run, such as while a notice is open or after it was
        // cancelled.
        return handed;
    }

    @Test
    public void paidCheckBranchesHandOnOrHoldTheDocumentAndFreeTheOrientation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Document doc = document("{id:'1',title:'Tax Code'}");
        // With no messages, the same document object is handed on and no dialog appears.
        assertSame(doc, check(activity, doc, "[]").get(0));
        assertNull(ShadowDialog.getLatestDialog());

        // logged out: the notice locks the orientation; cancelled, nothing opens
        List<Document> handed = check(activity, doc, "[{code:202}]");
        // Code 202 with no App.USER shows the notice that has the login button.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing() && notice.findViewById(R.id.login) != null);
        // The orientation stays locked to portrait while the notice is up.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        notice.cancel();
        // Cancel listeners run through the looper, so the checks after this need idle first.
        idle();
        assertTrue(handed.isEmpty());
        assertEquals(FREE, activity.getRequestedOrientation());
        // going on hands the document over and frees the orientation as well
        handed = check(activity, doc, "[{code:202}]");
        // The go button continues without logging in and hands the document on.
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        idle();
        assertSame(doc, handed.get(0));
        assertEquals(FREE, activity.getRequestedOrientation());

        // logged in: the buy notice; cancelled, nothing opens
        App.USER = GSON.fromJson("{userId:'7'}", User.class);
        // The same code 202 with a user set shows the notice that has a buy button instead.
        handed = check(activity, doc, "[{code:202}]");
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.findViewById(R.id.buy) != null);
        buy.cancel();
        idle();
        assertTrue(handed.isEmpty());
        assertEquals(FREE, activity.getRequestedOrientation());
    }

    @Test
    public void buyingNeedsOptionsAndAChoiceAndNamesTheDocumentOnlyForOneDocument() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        App.USER = GSON.fromJson("{userId:'7'}", User.class);
        C.URL.SITE_URL = "http://site";
        Document doc = document("{id:'1',title:'Tax Code'}");
        // With no service types, no alert dialog is shown.
        new BuyingDialog(activity, new ArrayList<ServiceType>(), doc);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        List<ServiceType> types = Arrays.asList(GSON.fromJson("[{key:'ONE_DOC',title:'One'},{key:'MONTH',title:'Month'}]", ServiceType[].class));
        // Buy with nothing chosen: the dialog closes, nothing opens, the orientation is free again
        new BuyingDialog(activity, types, doc);
        // Buy with no item chosen only closes the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(FREE, activity.getRequestedOrientation());
        new BuyingDialog(activity, types, doc);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is MONTH. The buy URL is SITE_URL + /document/buy?user_id=7&service_type=MONTH
        // and carries no document id.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://site/document/buy?user_id=7&service_type=MONTH", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void treeShowsRootsItsIndicatorsExpandAndCollapseAndSavedListStatesServeAgain() throws Exception {
        TreeStateManager manager = new TreeStateManager();
        // Only the two roots start visible; levels count from 0 at the roots, so s1 under c1 is
        // level 1.
        new TreeBuilder(manager).fillTreeStore(Arrays.asList(GSON.fromJson("[{partId:'c1',title:'Chapter 1',children:["
                + "{partId:'s1',title:'Section 1',children:[{partId:'a1',title:'Article 1'}]},{partId:'a2',title:'Article 2'}]},"
                + "{partId:'c2',title:'Chapter 2'}]", DocumentStructure[].class)));
        assertEquals("[c1, c2]", manager.getVisibleList().toString());
        assertEquals(1, manager.getNodeInfo("s1").getLevel());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandardTreeViewAdapter adapter = new StandardTreeViewAdapter(activity, manager);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        String[] expected = {"[c1, s1, a2, c2]", "[c1, s1, a1, a2, c2]", "[c1, c2]", "[c1, s1, a2, c2]"};
        // The rows trace like this. Row 0 (c1) expands to c1, s1, a2, c2; row 1 (s1) adds a1. Row
        // 0 collapsed hides the whole branch. Row 0 expanded again shows only s1 and a2, because
        // s1 came back collapsed.
        int[] rows = {0, 1, 0, 0}; // expand, expand, collapse the branch, expand (direct children only)
        for (int i = 0; i < rows.length; i++) {
            ((LinearLayout) adapter.getView(rows[i], null, list)).getChildAt(0).performClick();
            assertEquals(expected[i], manager.getVisibleList().toString());
        }
        assertTrue(manager.getNodeInfo("c1").isExpanded() && !manager.getNodeInfo("s1").isExpanded());
        // The adapter's count follows the visible list, 4 rows here.
        assertEquals(4, adapter.getCount());

        // list states kept in saved state, written out and read back, take observers (a list view) again
        list.setAdapter(new StandardTreeViewAdapter(activity, restore(manager)));
        // The tree state read back from bytes keeps the same 4 visible rows.
        assertEquals(4, list.getAdapter().getCount());
        // Each state manager read back from bytes must accept a new observer without throwing, as
        // a list view needs when it takes the state back.
        restore(new RelatedDocumentsListStateManager()).registerDataObserver(new DataSetObserver() { });
        restore(new ExplanationDocumentListStateManager()).registerDataObserver(new DataSetObserver() { });
        restore(new CommentsListStateManager(new ArrayList<Comment>())).registerDataObserver(new DataSetObserver() { });

        // back references filled again replace the earlier ones
        RelatedDocumentsListStateManager related = new RelatedDocumentsListStateManager();
        List<BackReference> references = Arrays.asList(new Gson().fromJson("[{title:'a',group:'law'},{title:'b',group:'law'}]", BackReference[].class));
        related.fillStore(references);
        // Filling a second time replaces the list instead of appending, so index 1 is 'b' and
        // index 2 gives null.
        related.fillStore(references);
        assertEquals("b", related.getBackReference(1).getTitle());
        assertNull(related.getBackReference(2));
    }

    @SuppressWarnings("unchecked")
    private static <T> T restore(T state) throws Exception {
        // Writes the object out with Java serialization and reads it back, so the state must be
        // Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(state);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
