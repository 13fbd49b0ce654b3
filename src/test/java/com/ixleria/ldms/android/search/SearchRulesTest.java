/*
 * Checks the rules the document search rests on. The query string comes from URLUtils.getUrlParam,
 * and the server echoes the full query back as the pagination self link. The issuer suggestions
 * are narrowed by typed text and by the chosen document type. Search hits with an unknown or
 * missing state get a black title. Each search test starts MainActivity through
 * SearchTest.startMain and waits on callbacks, because filtering and requests finish
 * asynchronously.
 */
package com.ixleria.ldms.android.search;

import android.app.Activity;
import android.graphics.Color;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.search.SearchResultAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResult;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.request.DocumentFilter;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.URLUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules search rests on: the filter's query string, the issuer filter and its narrowing by type. */
public class SearchRulesTest extends ServerTestBase {

    @Test
    public void queryStringLeavesOutNullsAndJoinsWordsWithPlus() throws Exception {
        // A null value gives an empty string; true adds a leading &, as the issuer case shows. " a
        // b " is trimmed and its inner space becomes +, giving query=a+b, while an empty value
        // still yields the bare "issuer=".
        assertEquals("", URLUtils.getUrlParam("group", null, true));
        assertEquals("query=a+b", URLUtils.getUrlParam("query", " a b ", false));
        assertEquals("&issuer=", URLUtils.getUrlParam("issuer", "", true));

        // The server answers with the query it was sent as the self link.
        MainActivity main = SearchTest.startMain();
        DocumentFilter filter = new DocumentFilter();
        filter.setQuery("tax code");
        filter.setType("all");
        filter.setIssuer("");
        // The date is passed through as written, in day-month-year order, and appears unchanged in
        // the self link.
        filter.setPublishingDateFrom("15-02-2024");
        filter.setPage("1");
        final Meta[] answer = {null};
        final DocumentSearchResultWrapper[] result = {null};
        ClientAPI.getDocumentsService().searchDocuments(main, filter, ScreenLocker.LoadingType.NONE, null,
                new ServiceCallback<DocumentSearchResultWrapper>() {
                    @Override
                    public void onResponse(DocumentSearchResultWrapper response, Meta meta) {
                        result[0] = response;
                        answer[0] = meta;
                    }
                });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        // The echoed link shows the parameter order and encoding: query first, then type, issuer,
        // publishing_date_from and page, with "tax code" becoming tax+code.
        assertEquals(server.baseUrl() + "documents-search?query=tax+code&type=all&issuer=&publishing_date_from=15-02-2024&page=1",
                answer[0].getPagination().getSelf().getHref());
        assertEquals("2", result[0].getTotalCount());
        assertEquals("Law amending the <b>Tax</b> <b>Code</b>", result[0].getDocuments().get(0).getTitle());
    }

    /** The issuer names the field's adapter offers after the filter ran on text. */
    private static List<String> issuers(final AutoCompleteTextView view, String text) throws Exception {
        // The filter reports completion on its own thread, so a one-element flag is polled until
        // it is set.
        final boolean[] done = {false};
        ((Filterable) view.getAdapter()).getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        List<String> names = new ArrayList<>();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    @Test
    public void issuerSuggestionsMatchPartsOfNamesWithinTheChosenType() throws Exception {
        MainActivity main = SearchTest.startMain();
        AutoCompleteTextView issuer = (AutoCompleteTextView) main.findViewById(R.id.document_issuer_view);
        // Matching ignores case and surrounding spaces and may hit parts of words: " NUE ser "
        // matches only Revenue Service. Blank text offers all four issuers, and null offers none.
        assertEquals("[Revenue Service]", issuers(issuer, " NUE ser ").toString());
        assertEquals(4, issuers(issuer, "  ").size());
        assertEquals(0, issuers(issuer, null).size());

        // Explanations come from the ministry and the revenue service only.
        Spinner type = (Spinner) main.findViewById(R.id.document_type_spinner);
        // Selecting spinner position 5 narrows the issuers to two; position 0 restores all four.
        type.setSelection(5);
        // Advancing the main looper by a second lets the work triggered by the selection run
        // before the filter is asked again.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[Ministry of Finance, Revenue Service]", issuers(issuer, "").toString());
        assertEquals("[Revenue Service]", issuers(issuer, "serv").toString());
        type.setSelection(0);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, issuers(issuer, "").size());
    }

    @Test
    public void hitsOfAnUnknownOrNoStateShowInBlack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DocumentSearchResult> hits = Arrays.asList(new Gson().fromJson("[{title:'a',state:'draft'},{title:'b'}]", DocumentSearchResult[].class));
        // Rows are built directly from parsed JSON: one hit has the state "draft" and the other
        // has no state, and both titles must stay black.
        SearchResultAdapter adapter = new SearchResultAdapter(activity, activity.getLayoutInflater(), hits);
        for (int i = 0; i < hits.size(); i++) {
            TextView title = (TextView) adapter.getView(i, null, new ListView(activity)).findViewById(R.id.document_title);
            assertEquals(Color.BLACK, title.getCurrentTextColor());
        }
    }
}
