/*
 * Opens documents from Home through the DocumentTestBase helpers and checks the HTML the app hands
 * the WebView. Each test first sets a first-start language, taps a Home row by group and child,
 * follows any notice dialog, and waits in openStarted until the started DocumentActivity has
 * loaded data. The tests cover the page text, the hooks and per-part statistics passed to the page
 * script, the menu and up navigation, the logged-out notice with its register link, the
 * login-then-buy flow that opens the site but leaves the document unpaid, and a language the
 * document lacks.
 */
package com.ixleria.ldms.android.document;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.fragment.document.WebViewInterface;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open a document from Home, read it, and the paid check. */
public class OpenDocumentTest extends DocumentTestBase {

    @Test
    public void homeRowOpensTheDocument() throws Exception {
        // Every test sets the first start with a language before building Home; the rows tapped
        // below follow the Home groups named on tapHomeRow.
        firstStartDone("en");
        // Group 3, child 0 is the first informative document. No notice is waited for, so this row
        // is expected to start the document screen directly.
        DocumentActivity doc = openStarted(tapHomeRow(home(), 3, 0));
        assertTrue(page(doc).getLastLoadDataWithBaseURL().data.contains("Explanation of the income tax"));
    }

    @Test
    public void readsTextBadgesMenuAndUp() throws Exception {
        firstStartDone("en");
        // Group 2, child 1 is the second new normative document: 1, 3, 4 gives document 3.
        DocumentActivity doc = openStarted(tapHomeRow(home(), 2, 1));
        Page page = page(doc);
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Law amending the Tax Code"));
        // The text is loaded with the site URL as its base, so relative links in the page resolve
        // against the replacement server.
        assertEquals(server.siteUrl(), page.getLastLoadDataWithBaseURL().baseUrl);
        // the page script's hooks and a link of each kind the app handles
        for (String hook : new String[] {"setPartStatistics:", "updatePartStatistics:", "scrollTo:", "setOnResizeListener:",
                "href=\"document://1#art3\"", "href=\"comment://art1\"", "href=\"reference://art1\"", "href=\"explanation://art1\""}) {
            // The hook is also the assert message, so a failure names the missing piece.
            assertTrue(hook, html.contains(hook));
        }

        // the page has loaded: the app hands it the per-part badges and titles, then the page calls back
        page.getWebViewClient().onPageFinished(web(doc), page.getLastLoadDataWithBaseURL().baseUrl);
        // After onPageFinished the app loads two javascript: URLs, and Page records them in order.
        // The statistics call is therefore second to last and the resize listener last; another
        // script loaded after them would shift these indices.
        String statistics = page.scripts.get(page.scripts.size() - 2);
        assertTrue(statistics, statistics.startsWith("javascript:window.API.setPartStatistics("));
        assertTrue(statistics, statistics.contains("\"art1\":{\"comments\":\"0\",\"explanations\":\"0\",\"references\":\"1\"}"));
        // The same call also maps part ids to titles.
        assertTrue(statistics, statistics.contains("\"art2\":\"Article 2\""));
        assertTrue(page.scripts.get(page.scripts.size() - 1).startsWith("javascript:window.API.setOnResizeListener("));
        // Robolectric's WebView runs no script, so the bridge registered as "Android" is called
        // directly in the page's place. These calls have no asserts: they pass as long as nothing
        // throws.
        WebViewInterface bridge = (WebViewInterface) page.getJavascriptInterface("Android");
        bridge.onFinishedSettingStatistics("{\"partId\":\"art1\",\"title\":\"Article 1\"}");
        bridge.onSetResizeListener();
        bridge.onResize();

        // the side menu (on a phone, in the action bar menu) has the items this document has; no PDF here
        Menu menu = new RoboMenu(doc);
        doc.onCreateOptionsMenu(menu);
        String titles = "";
        // The loop relies on item ids 0, 1, 2 and so on being contiguous, as the base class notes
        // for a phone, and it stops at the first gap.
        for (int i = 0; menu.findItem(i) != null; i++) {
            titles += menu.findItem(i).getTitle() + ";";
        }
        assertEquals("Information;Contents;Comments;Back references;", titles);
        // Beyond the indexed items, one fixed id must be present and the other absent.
        assertTrue(menu.findItem(2048) != null && menu.findItem(4096) == null);

        // Up, sent as android.R.id.home, finishes the document screen.
        doc.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(doc.isFinishing());
    }

    @Test
    public void loggedOutNoticeRegisterAndGoOn() throws Exception {
        firstStartDone("en");
        MainActivity main = tapHomeRow(home(), 2, 0);
        // Document 1 opened while logged out shows a notice with a login button.
        Dialog notice = waitForDialog(R.id.login);
        TextView text = (TextView) notice.findViewById(R.id.notification);
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span in the notice text must cover exactly the word "register".
        ClickableSpan register = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        assertEquals("register", spanned.subSequence(spanned.getSpanStart(register), spanned.getSpanEnd(register)).toString());
        register.onClick(text);
        assertEquals(UserFormActivity.class.getName(), started(main).getComponent().getClassName());
        // Registering starts UserFormActivity and closes the notice.
        assertFalse(notice.isShowing());

        tapHomeRow(main, 2, 0);
        waitForDialog(R.id.go).findViewById(R.id.go).performClick();
        DocumentActivity doc = openStarted(main);
        String html = page(doc).getLastLoadDataWithBaseURL().data;
        // Going on past the notice gives the unpaid view: the buy prompt, without the full text.
        assertTrue(html.contains("Buy the document to read the full text."));
        assertFalse(html.contains("Income tax"));
    }

    @Test
    public void loginFetchesAgainThenBuyOpensTheSiteAndStaysUnpaid() throws Exception {
        firstStartDone("en");
        MainActivity main = tapHomeRow(home(), 2, 0);
        Dialog notice = waitForDialog(R.id.login);
        notice.findViewById(R.id.login).performClick();
        Dialog login = waitForDialog(R.id.login_submit);
        ((EditText) login.findViewById(R.id.user_name)).setText("nino");
        ((EditText) login.findViewById(R.id.password)).setText("nino123");
        login.findViewById(R.id.login_submit).performClick();
        // logged in, the document is fetched again; nino has not bought it: the buy notice
        Dialog buyNotice = waitForDialog(R.id.buy);
        buyNotice.findViewById(R.id.buy).performClick();
        AlertDialog buying = ShadowAlertDialog.getLatestAlertDialog();
        // The buy dialog's first choice is a single document; it is picked, then confirmed.
        assertEquals("One document", shadowOf(buying).getItems()[0].toString());
        shadowOf(buying).clickOnItem(0);
        buying.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getData().toString();
        // The buy URL carries user id 1, service type ONE_DOC, document id 1 and the title
        // form-encoded, so "Tax Code" becomes "Tax+Code".
        assertEquals(server.siteUrl() + "/document/buy?user_id=1&service_type=ONE_DOC&document_id=1&document_title=Tax+Code", url);
        // The test fetches the buy page itself, asking for English, and checks that nothing was
        // recorded.
        URLConnection site = new URL(url).openConnection();
        site.setRequestProperty("Accept-Language", "en");
        try (InputStream in = site.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("nothing was recorded"));
        }

        tapHomeRow(main, 2, 0);
        // Since nothing was bought, the buy notice comes back; its go button opens the limited
        // text again.
        waitForDialog(R.id.buy).findViewById(R.id.go).performClick();
        assertTrue(page(openStarted(main)).getLastLoadDataWithBaseURL().data.contains("Buy the document to read the full text."));
    }

    @Test
    public void missingLanguageShowsToastAndOpens() throws Exception {
        // Russian is asked for, and group 2, child 2 is document 4.
        firstStartDone("ru");
        MainActivity main = tapHomeRow(home(), 2, 2);
        DocumentActivity doc = openStarted(main);
        assertEquals(doc.getString(R.string.can_not_load_data_in_requested_language), ShadowToast.getTextOfLatestToast());
        // A toast reports the missing language, yet the page is still given text, checked by a
        // numeric character reference in the HTML.
        assertTrue(page(doc).getLastLoadDataWithBaseURL().data.contains("&#4304;"));
    }
}
