package com.ixleria.ldms.android.document;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.fragment.document.menu.DocumentBackReferencesFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentExplanationFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentInfoFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentUserCommentsFragment;
import com.ixleria.ldms.android.model.document.DocumentMenuItemType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The document menu, links, find, share and downloads on the Tax Code (opened from Home, going on past the paid notice) and the law it links to. */
public class DocumentMenuTest extends DocumentTestBase {

    @Before
    public void setUp() throws Exception {
        firstStartDone("en");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** Taps a row; returns the document the app opens for it. */
    private static Document open(DocumentActivity doc, ListView list, int position) throws Exception {
        list.performItemClick(null, position, 0);
        return documentOf(started(doc));
    }

    @Test
    public void infoTreeChangesVersionsCorrectionsFindAndShare() throws Exception {
        DocumentActivity doc = openTaxCode();
        Page page = page(doc);

        // info card, shown first
        View info = detail(doc).getView();
        assertTrue(detail(doc) instanceof DocumentInfoFragment);
        assertEquals("382-I Parliament Code 17-09-2010 01-01-2011", text(info, R.id.document_number) + " " + text(info, R.id.document_issuer)
                + " " + text(info, R.id.by_type) + " " + text(info, R.id.issue_date) + " " + text(info, R.id.actuate_date));
        assertEquals(View.GONE, info.findViewById(R.id.expiration_date_layout).getVisibility());

        // contents tree: the chapters; a node scrolls the text to its part
        ListView tree = rows(menu(doc, DocumentMenuItemType.TREE), R.id.treeView, 2);
        assertEquals("Chapter II. Taxes", row(tree, 1, R.id.tree_item_text_view));
        tree.performItemClick(null, 1, 0);
        assertEquals("javascript:window.API.scrollTo(\"ch2\")", page.getLastLoadedUrl());

        // changes: the amending law opens
        ListView changers = rows(menu(doc, DocumentMenuItemType.CHANGES), R.id.changer_document_list, 1);
        assertEquals("1. Law amending the Tax Code", row(changers, 0, R.id.changer_title));
        assertEquals("3", open(doc, changers, 0).getId());

        // versions, newest first: the older publication opens
        ListView versions = rows(menu(doc, DocumentMenuItemType.CHOOSE_VERSION), R.id.versions_list, 2);
        assertEquals("15-02-2024", row(versions, 0, R.id.version_date));
        assertEquals("1-1", open(doc, versions, 1).getLoadedPublicationID());

        // resolved issues
        ListView issues = rows(menu(doc, DocumentMenuItemType.CORRECTION), R.id.correction_documents_list, 1);
        assertEquals("Typo fixed in Article 4", row(issues, 0, R.id.resolved_issue_info));

        // find in the document, next and previous
        doc.onOptionsItemSelected(new RoboMenuItem(512));
        View bar = doc.findViewById(R.id.search_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        EditText find = (EditText) bar.findViewById(R.id.find_field);
        find.setText("tax");
        find.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        page.findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", text(bar, R.id.search_result));
        bar.findViewById(R.id.next).performClick();
        page.findListener.onFindResultReceived(1, 3, true);
        assertEquals("2/3", text(bar, R.id.search_result));
        bar.findViewById(R.id.previous).performClick();
        bar.findViewById(R.id.endSearch).performClick();
        assertEquals("[tax, next, previous, clear]", page.finds.toString());
        assertEquals(View.GONE, bar.getVisibility());

        // share: the chooser with the publication's link
        doc.onOptionsItemSelected(new RoboMenuItem(2048));
        Intent chooser = started(doc);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.siteUrl() + "/document/view/1?publication=1-2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backReferencesAndExplanations() throws Exception {
        DocumentActivity doc = openTaxCode();

        // back references of the whole document, then of a part (its badge), whose header leads back
        rows(menu(doc, DocumentMenuItemType.BACK_REFERENCES), R.id.related_documents_list, 3);
        follow(doc, "reference://art4");
        Fragment part = detail(doc);
        assertTrue(part instanceof DocumentBackReferencesFragment);
        assertEquals("Article 4. Property tax", text(part.getView(), R.id.part_title));
        String opened = open(doc, rows(part, R.id.related_documents_list, 2), 0).getId();
        assertTrue(opened, opened.equals("2") || opened.equals("5"));
        part.getView().findViewById(R.id.header_container).performClick();
        idle();
        rows(detail(doc), R.id.related_documents_list, 3);

        // explanations, likewise
        ListView explanations = rows(menu(doc, DocumentMenuItemType.EXPLANATION), R.id.related_documents_list, 1);
        assertEquals("2", row(explanations, 0, R.id.reference_count));
        follow(doc, "explanation://art3");
        assertTrue(detail(doc) instanceof DocumentExplanationFragment);
        assertEquals("6", open(doc, rows(detail(doc), R.id.related_documents_list, 1), 0).getId());

        // a menu item chosen again after a link opened another pane shows its own pane again
        follow(doc, "comment://art2");
        waitForRequests();
        assertTrue(menu(doc, DocumentMenuItemType.EXPLANATION) instanceof DocumentExplanationFragment);
    }

    @Test
    public void restoredScreensFillAPendingListOnceAndCloseWithoutTheDocument() throws Exception {
        DocumentActivity doc = openTaxCode();
        // turned while the back references are pending, then rebuilt from parcelled state likewise
        choose(doc, DocumentMenuItemType.BACK_REFERENCES);
        doc.getFragmentManager().executePendingTransactions();
        doc = controller.recreate().get();
        ListView list = rows(detail(doc), R.id.related_documents_list, 3);
        waitForRequests();
        assertEquals(3, list.getAdapter().getCount());
        menu(doc, DocumentMenuItemType.INFO);
        doc.getIntent().removeExtra("reference");
        choose(doc, DocumentMenuItemType.BACK_REFERENCES);
        doc.getFragmentManager().executePendingTransactions();
        ActivityController<DocumentActivity> rebuilt = Robolectric.buildActivity(DocumentActivity.class, doc.getIntent()).setup(saved(controller));
        rows(detail(rebuilt.get()), R.id.related_documents_list, 3);

        // after the process was killed the cache is empty: the restored screen closes
        menu(rebuilt.get(), DocumentMenuItemType.INFO);
        Bundle saved = saved(rebuilt);
        Field cache = DocumentCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        assertTrue(Robolectric.buildActivity(DocumentActivity.class, doc.getIntent()).create(saved).get().isFinishing());
    }

    /** The document screen's saved state, written to a parcel and read back as after a kill. */
    private static Bundle saved(ActivityController<DocumentActivity> screen) {
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Bundle.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void linksAndDownloads() throws Exception {
        DocumentActivity doc = openTaxCode();

        // links: to a part of this document, to a part's pane, to another document at a part
        follow(doc, "document://1#art1");
        assertEquals("javascript:window.API.scrollTo(\"art1\")", page(doc).getLastLoadedUrl());
        follow(doc, "comment://art2");
        assertEquals("art2", detail(doc).getArguments().getString("part_id"));
        follow(doc, "https://example.org/");
        follow(doc, "document:"); // other links and malformed ones change nothing
        assertTrue(detail(doc) instanceof DocumentUserCommentsFragment);
        assertEquals(null, shadowOf(doc).peekNextStartedActivity());
        follow(doc, "document://2#art1");
        DocumentActivity law = openStarted(doc);
        assertEquals(server.siteUrl() + "#art1", page(law).getLastLoadDataWithBaseURL().baseUrl);

        // the PDF and a helper file: download requests for the server's files, with the app's headers
        law.onOptionsItemSelected(new RoboMenuItem(4096));
        assertEquals("Law on the Public Register - 2-2.pdf", download(law, 0));
        ListView helpers = rows(menu(law, DocumentMenuItemType.HELPER), R.id.helper_documents_list, 1);
        assertEquals("fees.pdf", row(helpers, 0, R.id.helper_document_name));
        helpers.performItemClick(null, 0, 0);
        assertEquals("Table of fees", download(law, 1));

        // a failed download leaves no receiver waiting
        DownloadManager downloads = (DownloadManager) law.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        law.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        for (ShadowApplication.Wrapper receiver : shadowOf(law.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /** Download request id (ids count from 0): sent with the app's headers, the server answers with the file; its title. */
    private static String download(Context context, long id) throws Exception {
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        String agent = null;
        for (Pair<String, String> header : (List<Pair<String, String>>) shadowOf(request).getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
            agent = header.first.equals("User-agent") ? header.second : agent;
        }
        assertEquals("Android", agent);
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
        return shadowOf(request).getTitle().toString();
    }
}
