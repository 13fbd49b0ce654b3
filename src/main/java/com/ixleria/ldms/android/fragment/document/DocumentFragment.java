/*
 * Shows a cached document in a WebView and drives a script API inside the page. onCreate reads the
 * document, its loaded publication and the load mode from the fragment arguments. The first
 * onCreateView builds the WebView and loads it; later calls on the same instance move that WebView
 * into the new layout. When a page finishes, part statistics and titles go to window.API as JSON,
 * and the page calls back through the "Android" object, whose resize callback restores the scroll
 * fraction saved in onSaveInstanceState. A find bar searches asynchronously from API 16 and counts
 * matches by hand below that.
 */
package com.ixleria.ldms.android.fragment.document;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.api.model.document.PartStatistic;
import com.ixleria.ldms.android.api.model.document.SimpleFavoriteDocument;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.service.common.HTTPHeadersManager;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.api.service.model.MetaMessage;
import com.ixleria.ldms.android.fragment.document.menu.DocumentUserCommentsFragment;
import com.ixleria.ldms.android.listener.FavoriteListener;
import com.ixleria.ldms.android.model.document.ShortPartStatistic;
import com.ixleria.ldms.android.utils.ConfirmDialog;
import com.ixleria.ldms.android.utils.ConnectionChecker;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.utils.DocumentUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentFragment extends Fragment implements DocumentUserCommentsFragment.OnPartStatisticUpdateListener {
    private static final String DOC_UID_ARGUMENT = "doc_uid";
    private static final String FILE_PATH = "file_path";

    /**
     * Created once per fragment instance and kept across view recreation, so the loaded page
     * survives.
     */
    private WebView webView;
    private Document document;
    private DocumentPublication loadedPublication;
    private RelativeLayout searchLayout;
    private ImageView next, previous, endSearch;
    private EditText findBox;
    private TextView searchResult;
    /**
     * Match count and 1-based current match shown in the find bar as "current/total".
     */
    private int totalMatches;
    private int activeMatchOrdinal;
    /**
     * Scroll fraction set by onSaveInstanceState and read by adjustScroll; null until the first
     * save.
     */
    private OrientationChangeData scrollData;
    private OnWebViewLinkClickListener linkClickListener;
    private boolean isSearching, isSdkAboveFifteen;
    private String filePath, searchText, partId;
    private ProgressDialog dialog;
    private MetaMessage metaMessage;
    private float webViewXPosition;

    public static DocumentFragment newInstance(Bundle bundle) {
        DocumentFragment documentFragment = new DocumentFragment();
        documentFragment.setArguments(bundle);
        return documentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True from API 16, where findAllAsync and FindListener report results; below that findAll
        // returns the count at once and the current match is tracked by hand.
        isSdkAboveFifteen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        // The uid argument selects the cached document; its loaded publication supplies the
        // content href and the part titles.
        document = DocumentCache.get(getArguments().getString(DOC_UID_ARGUMENT));
        loadedPublication = DocumentUtils.getLoadedPublication(document);
        // A MetaMessage under "document_error" makes the fragment show its description instead of
        // the document.
        metaMessage = (MetaMessage) getArguments().getSerializable("document_error");
        filePath = (String) getArguments().getSerializable(FILE_PATH);
        partId = getArguments().getString("part_id");
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View documentLayout = inflater.inflate(R.layout.document_fragment, container, false);
        FrameLayout webViewContainer = (FrameLayout) documentLayout.findViewById(R.id.web_view_container);
        // webView is null only on the first onCreateView of this instance, so the page loads once
        // and later calls reuse it.
        if (webView == null) {
            initWebView();
            // A document error is shown in place of the document. Otherwise a file path is loaded
            // directly with request headers, and without one the HTML is fetched from the
            // documents service.
            if (metaMessage != null) {
                handleDocumentError();
            } else if (filePath != null) {
                showDocument();
            } else {
                loadDocument();
            }
        }

        // Only the final count is used: FindListener gives a 0-based ordinal, so ordinal 0 of 5
        // matches is shown as "1/5".
        if (isSdkAboveFifteen) {
            webView.setFindListener(new WebView.FindListener() {
                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                    if (isDoneCounting) {
                        totalMatches = numberOfMatches;
                        DocumentFragment.this.activeMatchOrdinal = activeMatchOrdinal + 1;
                        drawSearchResult();
                    }
                }
            });
        }

        searchLayout = (RelativeLayout) documentLayout.findViewById(R.id.search_layout);
        // A find bar left open stays visible when the view is recreated.
        if (!isSearching) { searchLayout.setVisibility(View.GONE); }


        next = (ImageView) documentLayout.findViewById(R.id.next);
        previous = (ImageView) documentLayout.findViewById(R.id.previous);
        endSearch = (ImageView) documentLayout.findViewById(R.id.endSearch);
        findBox = (EditText) documentLayout.findViewById(R.id.find_field);
        searchResult = (TextView) documentLayout.findViewById(R.id.search_result);

        initSearch();

        // The reused WebView may still sit in the old layout's container, and addView throws
        // IllegalStateException for a view that already has a parent.
        if (webView.getParent() != null) {
            ((FrameLayout) webView.getParent()).removeAllViews();
        }

        webViewContainer.addView(webView);
        return documentLayout;
    }

    /**
     * Scrolls to the saved fraction of the content height 100 ms after the page reports a resize;
     * e.g. progress 0.25 with content height 4000 gives scrollTo(0, 1000).
     */
    private void adjustScroll() {
        if (scrollData != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int positionOffset = Math.round(webView.getContentHeight() * scrollData.mProgress);
                    webView.scrollTo(0, positionOffset);
                }
            }, 100);
        }
    }

    private void handleDocumentError() {
        // The error description is rendered as an HTML page.
        webView.loadData(metaMessage.getDescription(), "text/html", "UTF-8");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A host activity that does not implement the interface causes a ClassCastException,
            // turned here into an IllegalStateException.
            linkClickListener = (OnWebViewLinkClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DocumentActivity must implement OnWebViewLinkClickListener!");
        }
    }

    /**
     * Toggles the find bar: a second call closes it through removeSearch.
     */
    public void search() {
        if (isSearching) {
            removeSearch();
        } else {
            isSearching = true;
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onTreeNodeClick(String partId) {
        // Gson turns partId into a quoted, escaped string literal so it can be placed inside the
        // javascript: URL.
        webView.loadUrl("javascript:window.API.scrollTo(" + new Gson().toJson(partId) + ")");
    }

    @Override
    public void onPartStatisticUpdate(PartStatistic partStatistic) {
        updatePartStatistics(partStatistic);
    }

    public interface OnWebViewLinkClickListener {
        void onWebViewLinkClick(String fileName);
    }

    /**
     * Implemented in initWebView so that a resize reported by the page restores the saved scroll
     * position.
     */
    public interface HtmlSizeListener {
        void onResize();
    }

    /**
     * mProgress is scrollY divided by content height, between 0 and 1 in normal use.
     */
    private static final class OrientationChangeData implements Serializable {
        public float mProgress;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "SdCardPath"})
    private void initWebView() {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A progress dialog covers each page load until onPageFinished dismisses it.
                startLoading();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stopLoading();
                // Both objects are keyed by part id; the page calls
                // Android.onFinishedSettingStatistics when done, and bind(Android) keeps the
                // bridge object as its receiver.
                String partStatistics = getJsonPartStatistics(document.getRelations().getPartStatistics());
                String partTitles = getJsonPartTitles();
                webView.loadUrl("javascript:window.API.setPartStatistics(" + partStatistics +
                        ", " + partTitles + ", Android.onFinishedSettingStatistics.bind(Android) )");
                // Registers the page's resize callback, which reaches adjustScroll through the
                // bridge's HtmlSizeListener.
                webView.loadUrl("javascript:window.API.setOnResizeListener(Android.onResize.bind(Android), Android.onSetResizeListener.bind(Android) )");
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows is handed to the host activity, and returning true
                // stops the WebView from loading it.
                linkClickListener.onWebViewLinkClick(url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();

        // JavaScript must be on for the window.API calls and the "Android" bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // App cache limit of 8 MB, that is 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);

        webView.setHorizontalScrollBarEnabled(false);

        // Pins the touch X coordinate so the page only scrolls vertically
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The X of the press is kept so every later event of the gesture reuses
                        // it, leaving no horizontal movement.
                        webViewXPosition = motionEvent.getX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        motionEvent.setLocation(webViewXPosition, motionEvent.getY());
                        break;
                }

                // Returning false lets the WebView still handle the event with its altered
                // coordinates.
                return false;
            }
        });

        // The name "Android" must match the object used in the javascript: strings in
        // onPageFinished.
        webView.addJavascriptInterface(new WebViewInterface(getActivity(), new HtmlSizeListener() {
            @Override
            public void onResize() {
                adjustScroll();
            }
        }), "Android");
    }

    /**
     * Builds a JSON object of part id to counts written as strings; e.g. a part with 3 comments
     * and nothing else gets an entry whose only set count is "3". An empty list gives "{}", and a
     * repeated part id keeps the last entry.
     */
    private String getJsonPartStatistics(List<PartStatistic> partStatistics) {
        Map<String, ShortPartStatistic> shortPartStatisticMap = new HashMap<>();
        for (PartStatistic partStatistic : partStatistics) {
            ShortPartStatistic shortPartStatistic = new ShortPartStatistic();

            boolean isValidPartStatistic = false;
            if (partStatistic.getComments() != null) {
                shortPartStatistic.setComments(String.valueOf(partStatistic.getComments().getCount()));
                isValidPartStatistic = true;
            }

            if (partStatistic.getExplanations() != null) {
                shortPartStatistic.setExplanations(String.valueOf(partStatistic.getExplanations().getCount()));
                isValidPartStatistic = true;
            }

            if (partStatistic.getBackReferences() != null) {
                shortPartStatistic.setReferences(String.valueOf(partStatistic.getBackReferences().getCount()));
                isValidPartStatistic = true;
            }

            // A part with no comments, explanations or back references is left out.
            if (isValidPartStatistic) {
                shortPartStatisticMap.put(partStatistic.getPartId(), shortPartStatistic);
            }
        }

        return new Gson().toJson(shortPartStatisticMap);
    }

    /**
     * Maps each part key of the loaded publication to its title; a repeated key keeps the last
     * title.
     */
    private String getJsonPartTitles() {
        Map<String, String> partsTitleMap = new HashMap<>();
        for (ItemValue itemValue : loadedPublication.getParts()) {
            partsTitleMap.put(itemValue.getKey(), itemValue.getValue());
        }

        return new Gson().toJson(partsTitleMap);
    }

    private void showDocument() {
        // The file path is loaded with the app's HTML request headers.
        webView.loadUrl(filePath, HTTPHeadersManager.getRequestHtmlHeaders(getActivity().getApplicationContext()));
    }

    private void loadDocument() {
        // Fetches the HTML from the publication's content href; on success it is loaded with the
        // site URL as base, with "#" and the part id appended when a part id was given, e.g. site
        // URL plus "#p12".
        ClientAPI.getDocumentsService().getDocumentContent(getActivity(), loadedPublication.getContent().getHref(),
                new ServiceCallback<String>() {
                    @Override
                    public void onResponse(String body, Meta meta) {
                        webView.loadDataWithBaseURL(ClientAPI.getHomeService().getMetaData().getSiteURL() +
                                (partId != null ? "#" + partId : ""), body, "text/html", "utf-8", null);
                    }

                    @Override
                    public void onError(ServiceException serviceException) {
                        // A missing document shows a toast; every other error falls back to the
                        // callback's default handling.
                        if (serviceException.getCode() == ServiceErrorCode.NOT_FOUND) {
                            new CustomToast(getActivity(), 0, R.string.document_content_not_found);
                        } else {
                            super.onError(serviceException);
                        }
                    }
                });
    }

    private void startLoading() {
        // A dialog needs a live activity window, so none is shown while detached or finishing; it
        // is indeterminate and cannot be cancelled.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog = ProgressDialog.show(getActivity(), null, null, true, false);
            dialog.setContentView(R.layout.progress_layout);
        }
    }

    private void stopLoading() {
        // Dismisses only a dialog that is still showing while the fragment is attached.
        if (dialog != null && dialog.isShowing() && getActivity() != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        // Dismissing on pause keeps the progress dialog from staying on screen after the fragment
        // leaves the foreground.
        stopLoading();
        super.onPause();
    }

    private void initSearch() {
        endSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSearch();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.findNext(true);

                // Below API 16 no listener reports the position, so the current match is counted
                // here.
                if (!isSdkAboveFifteen) {
                    activeMatchOrdinal += 1;
                }
                drawSearchResult();
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.findNext(false);

                if (!isSdkAboveFifteen) {
                    activeMatchOrdinal -= 1;
                }
                drawSearchResult();
            }
        });

        findBox.setOnKeyListener(new View.OnKeyListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter starts a search on key-down only; returning false still lets the EditText
                // handle the key.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (!isSdkAboveFifteen) {
                        totalMatches = webView.findAll(findBox.getText().toString());

                        if (totalMatches > 0) {
                            drawSearchResult();
                        }
                    } else {
                        webView.findAllAsync(findBox.getText().toString());
                    }
                }

                return false;
            }
        });

        if (searchText != null) {
            findBox.setText(searchText);
        }
    }

    /**
     * Shows e.g. "2/7", or clears the text when there are no matches.
     */
    private void drawSearchResult() {
        if (totalMatches > 0) {
            searchResult.setText(activeMatchOrdinal + "/" + totalMatches);
        } else {
            searchResult.setText("");
        }
    }

    /**
     * Clears the highlights, the text and the counter; callers reach it while a search is open, so
     * the toggle sets isSearching to false.
     */
    private void removeSearch() {
        webView.clearMatches();
        searchText = null;
        findBox.setText("");
        isSearching = !isSearching;
        searchResult.setText("");
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * After the user agrees, the download starts from the success callback of ConnectionChecker.
     */
    public void showAddToFavoritesConfirmation() {
        new ConfirmDialog(getActivity(), R.string.add_to_favorites_confirmation, R.string.add_to_favorites) {
            @Override
            public void onAgree() {
                new ConnectionChecker.Builder(getActivity())
                        .callBack(new ConnectionChecker.CallBack() {
                            @Override
                            public void onSuccess() {
                                downloadDocument();
                            }
                        }).build();
            }

            @Override
            public void onCancel() {}
        };
    }

    private void downloadDocument() {
        // Marks the document as a favorite on the server; the activity's menu and favourite state
        // change only if the activity is still alive, but every registered FavoriteListener is
        // told in any case.
        new CustomToast(getActivity(), -1, R.string.document_download_started);
        ClientAPI.getFavoritesService().makeFavorite(getActivity(), document,
                new ServiceCallback<SimpleFavoriteDocument>() {
                    @Override
                    public void onResponse(SimpleFavoriteDocument favoriteDocument, Meta meta) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().invalidateOptionsMenu();
                            ((DocumentActivity) getActivity()).updateFavourite(favoriteDocument.getPublicationId());
                            new CustomToast(getActivity(), -1, R.string.document_successfully_added_to_favorites);
                        }

                        for (FavoriteListener listener : App.FAVOURITE_LISTENERS.values()) {
                            listener.onAddFavorite(favoriteDocument);
                        }
                    }

                    @Override
                    public void onError(ServiceException serviceException) {
                        // A missing document shows a toast only while the activity is alive; any
                        // other case uses the default error handling.
                        if (getActivity() != null && !getActivity().isFinishing()
                                && serviceException.getCode() == ServiceErrorCode.NOT_FOUND) {
                            new CustomToast(getActivity(), 0, R.string.document_not_found);
                            return;
                        }
                        super.onError(serviceException);
                    }
                });
    }

    /**
     * Sends one part's counts to the page as numbers; comments are always included, references and
     * explanations only when present, e.g. 2 comments alone give {"comments":2}.
     */
    private void updatePartStatistics(PartStatistic partStatistic) {
        JsonObject partStatisticsJson = new JsonObject();
        if (partStatistic.getBackReferences() != null) {
            partStatisticsJson.addProperty("references", partStatistic.getBackReferences().getCount());
        }

        if (partStatistic.getExplanations() != null) {
            partStatisticsJson.addProperty("explanations", partStatistic.getExplanations().getCount());
        }

        partStatisticsJson.addProperty("comments", partStatistic.getComments().getCount());

        webView.loadUrl("javascript:window.API.updatePartStatistics(" + new Gson().toJson(partStatistic.getPartId()) + ", " + partStatisticsJson + ")");
    }

    private float calculateProgression(WebView webView) {
        // Fraction of the content scrolled, e.g. scrollY 1000 over content height 4000 gives 0.25;
        // a content height of 0 gives NaN or Infinity instead of an exception.
        return (float) webView.getScrollY() / (float) webView.getContentHeight();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fraction goes into a field, not outState, so only this same instance can use it when
        // onCreateView runs again.
        OrientationChangeData data = new OrientationChangeData();
        data.mProgress = calculateProgression(webView);
        scrollData = data;
    }
}
