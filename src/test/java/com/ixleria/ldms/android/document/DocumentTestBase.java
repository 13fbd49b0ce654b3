package com.ixleria.ldms.android.document;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.model.document.DocumentMenuItemType;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens documents as a user does (a Home row) against the replacement server, and records what
 * the app asks of the document page, whose script Robolectric's WebView does not run.
 */
@Config(shadows = DocumentTestBase.Page.class)
public abstract class DocumentTestBase extends ServerTestBase {

    /** The document WebView: keeps every URL/script the app loads and its find requests. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<String> scripts = new ArrayList<>(), finds = new ArrayList<>();
        WebView.FindListener findListener;

        @Implementation
        protected void loadUrl(String url) {
            scripts.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected void findAllAsync(String find) {
            finds.add(find);
        }

        @Implementation
        protected void findNext(boolean forward) {
            finds.add(forward ? "next" : "previous");
        }

        @Implementation
        protected void clearMatches() {
            finds.add("clear");
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Home: group 2 holds the new normative documents (1, 3, 4), group 3 the informative ones (6, 7). */
    static MainActivity tapHomeRow(MainActivity main, int group, int child) {
        ExpandableListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat + list.getHeaderViewsCount(), 0);
        return main;
    }

    /** Waits until from starts an activity and returns its intent. */
    static Intent started(final Activity from) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    static Document documentOf(Intent intent) {
        return DocumentCache.get(intent.getStringExtra("doc_uid"));
    }

    /** The controller of the DocumentActivity openStarted started last. */
    static ActivityController<DocumentActivity> controller;

    /** Starts the DocumentActivity from asked for and waits for its text. */
    static DocumentActivity openStarted(Activity from) throws Exception {
        controller = Robolectric.buildActivity(DocumentActivity.class, started(from)).setup();
        final DocumentActivity doc = controller.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page(doc).getLastLoadDataWithBaseURL() != null;
            }
        });
        return doc;
    }

    /** Waits for a shown dialog holding the view id. */
    static Dialog waitForDialog(final int id) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the Tax Code (document 1, its newest publication paid) from Home, going on past the notice. */
    static DocumentActivity openTaxCode() throws Exception {
        MainActivity main = tapHomeRow(home(), 2, 0);
        waitForDialog(R.id.go).findViewById(R.id.go).performClick();
        return openStarted(main);
    }

    static WebView web(Activity doc) {
        return (WebView) ((ViewGroup) doc.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    static Page page(Activity doc) {
        return Shadow.extract(web(doc));
    }

    /** The page follows a link: the WebView client's shouldOverrideUrlLoading. */
    static void follow(Activity doc, String url) {
        page(doc).getWebViewClient().shouldOverrideUrlLoading(web(doc), url);
        idle();
    }

    /** Chooses a detail menu item (on a phone it sits in the action bar menu, id = its index). */
    static Fragment menu(DocumentActivity doc, DocumentMenuItemType type) {
        choose(doc, type);
        idle();
        return detail(doc);
    }

    static void choose(DocumentActivity doc, DocumentMenuItemType type) {
        int index = 0;
        while (doc.getDocumentMenuItems().get(index).getType() != type) {
            index++;
        }
        doc.onOptionsItemSelected(new RoboMenuItem(index));
    }

    static Fragment detail(Activity doc) {
        return doc.getFragmentManager().findFragmentById(R.id.detailed_menu_container);
    }

    /** The fragment's list once it has count rows. */
    static ListView rows(Fragment fragment, int listId, final int count) throws Exception {
        final ListView list = (ListView) fragment.getView().findViewById(listId);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
    }
}
