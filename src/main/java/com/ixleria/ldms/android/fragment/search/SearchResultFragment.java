/*
 * Shows document search results in a pull-to-refresh list: pulling from the top reruns the stored
 * DocumentFilter and replaces the rows, while pulling from the bottom follows the next-page link
 * in meta and appends rows. The state lives in searchResults, which is handed to the adapter, plus
 * totalCount, meta and documentFilter, and all four are written to and read back from the instance
 * Bundle. First results come either from the arguments on first creation or from the public
 * updateSearchResults, which uses the adapter and so may only run after onActivityCreated. Tapping
 * a row fetches the full Document, puts it in DocumentCache and starts DocumentActivity. Loading
 * is shown through the LoadingListener registered at the SEARCH page of MainActivity's view pager.
 */
package com.ixleria.ldms.android.fragment.search;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.adapter.search.SearchResultAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResult;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.request.DocumentFilter;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchResultFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Row cap: a next page is requested only while the adapter holds fewer than 8192 entries.
     */
    private static final int SEARCH_RESULT_LIMIT = 8192;
    private List<DocumentSearchResult> searchResults = new ArrayList<DocumentSearchResult>();
    private SearchResultAdapter adapter;
    private int totalCount;
    private PullToRefreshListView pullToRefreshListView;
    private TextView headerView;
    private ScreenLocker screenLocker;
    /**
     * Starts as an empty Meta so onPullUpToRefresh has an object to query before any response has
     * arrived.
     */
    private Meta meta = new Meta();
    private DocumentFilter documentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            totalCount = savedInstanceState.getInt("total_count");
            // Falls back to an empty list when nothing was saved, so the isEmpty check in
            // onCreateView and the adapter never get null.
            searchResults = (savedInstanceState.getSerializable("search_results") != null) ?
                    (List<DocumentSearchResult>) savedInstanceState.getSerializable("search_results") : new ArrayList<DocumentSearchResult>();
            documentFilter = (DocumentFilter) savedInstanceState.getSerializable("document_filter");
            meta = (savedInstanceState.getSerializable("meta") != null) ?
                    (Meta) savedInstanceState.getSerializable("meta") : new Meta();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_result_fragment, container, false);
        // Inflated against the container without attaching it; the list view shows it whenever the
        // adapter is empty.
        View emptyView = inflater.inflate(R.layout.empty_list_view, container, false);
        setUpEmptyView(emptyView);
        setUpPullToRefreshListView(root, emptyView);
        headerView = (TextView) root.findViewById(R.id.search_result_header_text_view);
        // With no rows yet, for example on first creation, the count header is hidden until
        // updateSearchResultView shows it.
        if(searchResults.isEmpty()) {
            headerView.setVisibility(View.GONE);
        }

        return root;
    }

    private void setUpEmptyView(View emptyView) {
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.empty_list_text_view);
        emptyTextView.setText(R.string.documents_not_found_info);
        ((ImageView) emptyView.findViewById(R.id.empty_image)).setImageResource(R.drawable.empty_search_icon);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("total_count", totalCount);
        outState.putSerializable("search_results", (Serializable) searchResults);
        outState.putSerializable("document_filter", documentFilter);
        outState.putSerializable("meta", meta);
    }

    private void setUpPullToRefreshListView(View root, View emptyView) {
        pullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.search_result_pull_to_refresh_view);
        pullToRefreshListView.getRefreshableView().setEmptyView(emptyView);
        pullToRefreshListView.getRefreshableView().setDivider(null);
        // Labels are set while both ends are enabled, then pulling is turned off until results
        // arrive; updateSearchResultView turns it back on.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        setPullToRefreshLabels();
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The locker shows loading manually, and the search itself passes NONE, so only
                // this locker drives the overlay; onClientAPICallFinish releases it on success and
                // on error alike.
                screenLocker = new ScreenLocker(getActivity(), ScreenLocker.LoadingType.MANUAL, getLoadingListener());
                screenLocker.lockScreenOrientationWithLoading();
                ClientAPI.getDocumentsService().searchDocuments(getActivity(), documentFilter, ScreenLocker.LoadingType.NONE,
                        null, new ServiceCallback<DocumentSearchResultWrapper>() {
                    @Override
                    public void onResponse(DocumentSearchResultWrapper responseObject, Meta meta) {
                        onClientAPICallFinish();
                        // Passes the stored filter back in so updateSearchResults keeps it while
                        // it clears and refills the rows.
                        updateSearchResults(responseObject, documentFilter, meta);
                    }
                    @Override
                    public void onError(ServiceException e) {
                        onClientAPICallFinish();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Loads more only when the last response carried a next link and the cap is not
                // reached; otherwise the pull is closed at once so the list does not stay in its
                // refreshing state.
                if(meta.getPagination() != null && meta.getPagination().getNext() != null &&
                        (adapter == null || adapter.getCount() < SEARCH_RESULT_LIMIT)) {
                    screenLocker = new ScreenLocker(getActivity(), ScreenLocker.LoadingType.MANUAL, getLoadingListener());
                    screenLocker.lockScreenOrientationWithLoading();
                    ClientAPI.getDocumentsService().searchDocuments(getActivity(),
                            meta.getPagination().getNext().getHref(), ScreenLocker.LoadingType.NONE, null,
                            new ServiceCallback<DocumentSearchResultWrapper>() {
                        @Override
                        public void onResponse(DocumentSearchResultWrapper responseObject, Meta meta) {
                            onClientAPICallFinish();
                            // Appends the page without clearing, and totalCount keeps the value
                            // from the last full search.
                            updateSearchResultView(responseObject, meta);
                        }

                        @Override
                        public void onError(ServiceException e) {
                            onClientAPICallFinish();
                        }
                    });
                } else {
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Both fields are checked for null: the list is set only in onCreateView and the locker only
     * when a pull starts.
     */
    private void onClientAPICallFinish() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.onRefreshComplete();
        }
        if (screenLocker != null) {
            screenLocker.unlockScreenOrientationWithLoading();
        }
    }

    private void setPullToRefreshLabels() {
        pullToRefreshListView.setPullLabel(getResources().getString(R.string.load_next_page), PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setPullLabel(getResources().getString(R.string.refresh), PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setReleaseLabel(getResources().getString(R.string.load_next_page), PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setReleaseLabel(getResources().getString(R.string.refresh), PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setRefreshingLabel(getResources().getString(R.string.loading), PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setRefreshingLabel(getResources().getString(R.string.loading), PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpAdapter();
        // Runs only on first creation; after a restore the rows come from searchResults read in
        // onCreate.
        if (savedInstanceState == null && getArguments() != null) {
            updateSearchResults((DocumentSearchResultWrapper) getArguments().getSerializable("search_result_wrapper"),
                    (DocumentFilter) getArguments().getSerializable("document_filter"),
                    (Meta) getArguments().getSerializable("meta"));
        }
    }

    private void setUpAdapter() {
        adapter = new SearchResultAdapter(getActivity(), getActivity().getLayoutInflater(), searchResults) {
            // Click positions are shifted by one for the pull-to-refresh header row
            @Override
            public DocumentSearchResult getItem(int position) {
                return super.getItem(position - 1);
            }
        };
        pullToRefreshListView.getRefreshableView().setAdapter(adapter);
        pullToRefreshListView.setOnItemClickListener(this);
        // Makes rows restored from the Bundle appear, and updateHeader then shows their count.
        adapter.notifyDataSetChanged();
        updateHeader();
    }

    private void updateHeader() {
        // For example totalCount 120 with 50 loaded rows gives "found_totally: 120, displaying:
        // 50" in the string resources' wording.
        headerView.setText(getResources().getString(R.string.found_totally) + ": " + totalCount + ", " +
                getResources().getString(R.string.displaying) + ": " + adapter.getCount());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the pull-to-refresh header, so the first data row arrives as 1 and
        // the overridden getItem maps it to item 0.
        startDocumentActivity(adapter.getItem(position));
    }

    private void startDocumentActivity(DocumentSearchResult documentSearchResult) {
        final Intent intent = new Intent(getActivity(), DocumentActivity.class);
        ClientAPI.getDocumentsService().getDocument(getActivity(), documentSearchResult.getId(),
                ScreenLocker.LoadingType.MANUAL, getLoadingListener(), new ServiceCallback<Document>(getActivity()) {
            @Override
            public void onResponse(Document responseObject, Meta meta) {
                // A random int as text is given to DocumentCache.put as the key, and whatever put
                // returns becomes the "doc_uid" extra.
                intent.putExtra("doc_uid", DocumentCache.put(String.valueOf(new Random().nextInt()),
                        responseObject));
                intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) ClientAPI.getFavoritesService()
                        .getFavoritePublicationIdsByDocument(responseObject));
                // DocumentActivity starts only after the full document has been fetched.
                startActivity(intent);
            }
        });
    }

    private LoadingListener getLoadingListener() {
        // Relies on the fragment registered at the SEARCH page of MainActivity's view pager being a
        // LoadingListener. Otherwise the casts throw.
        return ((LoadingListener) ((MainActivity) getActivity()).getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.SEARCH));
    }

    public void updateSearchResults(DocumentSearchResultWrapper searchResultWrapper, DocumentFilter documentFilter, Meta meta) {
        // The total arrives as a string; Integer.parseInt throws NumberFormatException if it is
        // not a plain integer.
        totalCount = Integer.parseInt(searchResultWrapper.getTotalCount());
        this.documentFilter = documentFilter;
        // Clearing first makes a new search replace the rows, whereas the next-page path skips
        // this method and appends.
        adapter.clear();
        updateSearchResultView(searchResultWrapper, meta);
    }

    private void updateSearchResultView(DocumentSearchResultWrapper searchResultWrapper, Meta meta) {
        this.meta = meta;
        // An empty page turns pulling off and hides the header, leaving the rows as they stand.
        if (searchResultWrapper.getDocuments().isEmpty()) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            for (DocumentSearchResult document : searchResultWrapper.getDocuments()) {
                adapter.add(document);
            }
            adapter.notifyDataSetChanged();
            // For example 300 found with 100 loaded allows both directions, while 100 of 100
            // allows only a refresh from the top.
            pullToRefreshListView.setMode(totalCount > adapter.getCount() ?
                    PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        }
        updateHeader();
    }
}
