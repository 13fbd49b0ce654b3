/*
 * Builds a home screen with a header (last-update banner, document count, login state) and an
 * expandable list of news, "published today" statistics, and new normative and informative
 * documents. onActivityCreated takes cached HomeData from the home service, and reload stores it
 * in the homeData field and rebuilds the header and list from it. A pull-to-refresh or a tap on
 * the stale-data banner calls loadHomeAndMetaData. That method locks the screen with a
 * ScreenLocker reporting to this fragment as LoadingListener, then reloads and unlocks on the UI
 * thread when the response arrives. Child taps are routed by group type to a news screen, to the
 * host activity's OnStatisticClickListener, or to a document fetch that opens DocumentActivity.
 */
package com.ixleria.ldms.android.fragment.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DataLoadingService;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.NewsItemActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.home.HomeData;
import com.ixleria.ldms.android.api.model.home.HomeDocument;
import com.ixleria.ldms.android.api.model.home.Marquee;
import com.ixleria.ldms.android.api.model.home.News;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.C;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.utils.DateUtils;
import com.ixleria.ldms.android.view.LoginDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The hosting activity has to implement OnStatisticClickListener, otherwise
 * setStatisticClickListener throws once the activity is created.
 */
public class HomeFragment extends Fragment implements LoadingListener {

    /**
     * Sum of the parsed marquee counts. getStore computes it only when marquees exist, and it is
     * shown only in the STATISTICS group header.
     */
    private int statisticsTotalCount = 0;
    /**
     * Current home data. It stays null until reload gets a non-null value, and the adapter and
     * click handlers read children from it directly.
     */
    private HomeData homeData;
    private OnStatisticClickListener statisticClickListener;
    private PullToRefreshExpandableListView pullToRefreshView;
    /**
     * Replaced on each manual refresh. Both the response path and the error path unlock it.
     */
    private ScreenLocker screenLocker;
    /**
     * Found only when data is first shown, which is why hideLastUpdateTimeView checks it for null.
     */
    private LinearLayout updateViewContainer;
    private RelativeLayout progressBarContainer;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);
        initProgressbarContainer(rootView);
        return rootView;
    }

    private void initProgressbarContainer(View rootView) {
        progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.progress_bar_container);
        // Returning true consumes every touch, so while the overlay is visible, taps never reach
        // the views beneath it.
        progressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStatisticClickListener();
        // If the cache returns null, reload does nothing, so neither the header nor the list is
        // set up at this point.
        HomeData homeDataFromCache = ClientAPI.getHomeService().getHomeData();
        reload(homeDataFromCache);
    }

    /**
     * A null argument is ignored, so an empty response leaves the previous data and views in
     * place.
     */
    private void reload(HomeData homeData) {
        if (homeData == null) {
            return;
        }
        this.homeData = homeData;
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the header is refreshed, so the stale banner reflects the time passed since the
        // last update. It is skipped before any data exists because the header reads homeData.
        if (homeData != null) {
            initHeader();
        }
    }

    private void initUI() {
        initHeader();
        initExpandableListView();
    }

    private void initHeader() {
        initLastUpdateTimeView();
        initTotalCountView();
    }

    private void initLastUpdateTimeView() {
        View rootView = getView();
        updateViewContainer = (LinearLayout) rootView.findViewById(R.id.last_update_view_container);
        // The banner shows only when the data is older than the threshold. Tapping it starts the
        // same refresh as pulling the list.
        if (!isHomeOutOfDate()) {
            updateViewContainer.setVisibility(View.GONE);
            return;
        }
        TextView updateView = (TextView) rootView.findViewById(R.id.last_update_time_view);
        updateView.setText(getResources().getString(R.string.last_updated) + "  " + DateUtils.formatDateTime(homeData.getLastUpdateTime()));

        updateViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadHomeAndMetaData();
            }
        });
        updateViewContainer.setVisibility(View.VISIBLE);
    }

    public void hideLastUpdateTimeView() {
        if (updateViewContainer != null) {
            updateViewContainer.setVisibility(View.GONE);
        }
    }

    private void initTotalCountView() {
        View rootView = getView();
        //Documents total count
        TextView homeDocumentView = (TextView) rootView.findViewById(R.id.documents_total_count_view);
        // Html.fromHtml lets the count be drawn in a highlighted colour after the label.
        homeDocumentView.setText(
                Html.fromHtml(getResources().getString(R.string.documents) + "  " + "<font color=#db9b1a>  " + homeData.getDocumentsCount() + "</font>")
        );

        //User's profile
        TextView usernameView = (TextView) rootView.findViewById(R.id.username_view);
        if (App.USER != null) {
            if (getResources().getBoolean(R.bool.has_home_fragment_username_view)) {
                // The full name is preferred, falling back to the plain name when the full name is
                // null.
                usernameView.setText(App.USER.getFullName() != null ? App.USER.getFullName() : App.USER.getName());
            } else {
                usernameView.setVisibility(View.GONE);
            }
        }else{
            // With no logged-in user, the name field becomes a login link.
            usernameView.setText(Html.fromHtml("<font color=#428bca>" + getResources().getString(R.string.login) + "</font>"));
            usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginDialog.show(getActivity(), new LoginDialog.LoginCallBack() {

                        @Override
                        public void onLogin() {
                            // After a successful login, the host activity is finished and
                            // restarted with its own intent, so every screen rebuilds with the
                            // user set.
                            Intent intent = getActivity().getIntent();
                            getActivity().finish();
                            startActivity(intent);
                        }
                    });
                }
            });
        }

        ImageView imageView = (ImageView) rootView.findViewById(R.id.status_image_view);
        imageView.setImageResource(App.USER != null ? R.drawable.active : R.drawable.inactive);

        RelativeLayout headerView = (RelativeLayout) rootView.findViewById(R.id.home_header_view);
        // getCurrent returns the drawable for the background's current state, and the cast needs
        // that to be a GradientDrawable. The eight values are x/y radius pairs for all four
        // corners, here 5 raw pixels each with no dp conversion, unlike pxFromDp in the adapter.
        GradientDrawable drawable = (GradientDrawable) headerView.getBackground().getCurrent();
        float radius = 5f;
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
    }

    /**
     * Compares elapsed milliseconds against DataLoadingService.HOME_OUT_OF_DATE. For example, an
     * update two hours ago gives a diff of 7,200,000, which is out of date whenever the constant
     * is below that. getLastUpdateTime must not be null.
     */
    private boolean isHomeOutOfDate() {
        Date currentTime = new Date();
        long lastUpdateTime = homeData.getLastUpdateTime().getTime();
        long diff = currentTime.getTime() - lastUpdateTime;
        return diff > DataLoadingService.HOME_OUT_OF_DATE;
    }

    private void setStatisticClickListener() {
        try {
            // A host that does not implement the interface triggers a ClassCastException, which is
            // rethrown as an IllegalStateException with a clear message.
            statisticClickListener = (OnStatisticClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("MainActivity must implement OnStatisticClickListener");
        }
    }

    /**
     * Runs on every reload, building a fresh adapter from the current data, so new data replaces
     * the whole list.
     */
    private void initExpandableListView() {
        pullToRefreshView = (PullToRefreshExpandableListView) getView().findViewById(R.id.pull_to_refresh_view);
        initPullToRefresh();
        final ExpandableListView listView = pullToRefreshView.getRefreshableView();
        // Removes the default expand/collapse arrow, since groups are kept expanded.
        listView.setGroupIndicator(null);

        final HomeListAdapter adapter = new HomeListAdapter(getActivity().getLayoutInflater(), getStore());
        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Consuming group clicks stops the user from collapsing a group.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // The group's type, not its position, picks the handler, because getStore includes
                // only groups that have items, so positions shift.
                GroupItem groupItem = (GroupItem) adapter.getGroup(groupPosition);
                switch (groupItem.getType()) {
                    case NEWS:
                        onNewsClick(childPosition);
                        break;
                    case STATISTICS:
                        onStatisticClick(childPosition);
                        break;
                    case NORMATIVE_DOCUMENTS:
                    case INFORMATIVE_DOCUMENTS:
                        onDocumentClick(groupItem.getType(), childPosition);
                        break;
                }
                return true;
            }
        });

        // Expansion is posted to the current thread's looper, so it runs after this setup returns
        // and the new adapter is in place. The loop then opens every group.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
            }
        });
    }

    private void initPullToRefresh() {
        // Clears any refresh still in progress from the previous build, since this runs again
        // after each reload.
        pullToRefreshView.onRefreshComplete();
        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        setPullToRefreshLabels(pullToRefreshView);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                loadHomeAndMetaData();
            }
        });
    }

    private void loadHomeAndMetaData() {
        // This fragment's own locker uses MANUAL with this fragment as listener, while the service
        // call below gets NONE and a null listener. The locker is unlocked in both callbacks.
        screenLocker = new ScreenLocker(getActivity(), ScreenLocker.LoadingType.MANUAL, this);
        screenLocker.lockScreenOrientationWithLoading();

        ClientAPI.getHomeService().loadHomeAndMetaData(
                getActivity(), ScreenLocker.LoadingType.NONE, null, new ServiceCallback<HomeData>() {
                    @Override
                    public void onResponse(HomeData data, Meta meta) {
                        onHomeDataLoad(data);
                    }

                    @Override
                    public void onError(ServiceException exc) {
                        // On failure the screen is unlocked and a toast is shown, and homeData
                        // stays unchanged.
                        if (HomeFragment.this.screenLocker != null) {
                            HomeFragment.this.screenLocker.unlockScreenOrientationWithLoading();
                        }
                        new CustomToast(HomeFragment.this.getActivity(), R.string.error_occurred_during_information_update);
                    }
                });
    }

    @Override
    public void startLoading() {
        // Shows the blocking overlay set up in initProgressbarContainer.
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoading() {
        Activity activity = getActivity();
        // After the fragment is detached there is no activity to post to, so nothing happens.
        if (activity == null) {
            return;
        }
        // Posting to the UI thread lets any caller thread hide the overlay. It also stops the
        // pull-to-refresh spinner.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarContainer.setVisibility(View.GONE);
                pullToRefreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Responses can arrive off the UI thread and after detachment. With no activity, neither
     * reload nor unlock runs.
     */
    private void onHomeDataLoad(final HomeData homeData) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (homeData != null) {
                    reload(homeData);
                }
                if (screenLocker != null) {
                    screenLocker.unlockScreenOrientationWithLoading();
                }
            }
        });
    }

    private void setPullToRefreshLabels(PullToRefreshExpandableListView view) {
        // Labels are set only for PULL_FROM_START, the sole mode that initPullToRefresh enables.
        view.setPullLabel(getResources().getString(R.string.refresh), PullToRefreshBase.Mode.PULL_FROM_START);
        view.setReleaseLabel(getResources().getString(R.string.refresh), PullToRefreshBase.Mode.PULL_FROM_START);
        view.setRefreshingLabel(getResources().getString(R.string.loading), PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private void onNewsClick(int childPosition) {
        // Children of the NEWS group map one-to-one onto getNews, so childPosition indexes it
        // directly.
        News news = homeData.getNews().get(childPosition);
        Intent intent = new Intent(getActivity(), NewsItemActivity.class);
        intent.putExtra(C.NEWS, news);
        startActivity(intent);
    }

    private void onStatisticClick(int childPosition) {
        // The marquee link's query carries the statistic type first and its value second.
        Marquee marquee = homeData.getMarquees().get(childPosition);
        String href = marquee.getSelf().getHref();
        // Takes the text after the first '?'. When there is no '?', indexOf returns -1, so the
        // whole href is used.
        href = href.substring(href.indexOf("?") + 1);
        // For a query of "type=Law%20Acts&value=12", name is "Law%20Acts" (decoded below to "Law
        // Acts") and value is "12", passed on undecoded. A query with fewer than two pairs, or a
        // pair without '=', throws ArrayIndexOutOfBoundsException.
        String name = href.split("&")[0].split("=")[1];
        String value = href.split("&")[1].split("=")[1];
        try {
            statisticClickListener.onStatisticClick(URLDecoder.decode(name, "UTF-8"), value);
        } catch (UnsupportedEncodingException e) {
        }
    }

    private void onDocumentClick(GroupItemType groupType, int childPosition) {
        final HomeDocument item;
        switch (groupType) {
            case NORMATIVE_DOCUMENTS:
                item = homeData.getNewDocuments().getNormative().get(childPosition);
                break;
            case INFORMATIVE_DOCUMENTS:
                item = homeData.getNewDocuments().getInformative().get(childPosition);
                break;
            default:
                item = null;
        }

        // Fetches the full document by id. This fragment is passed as LoadingListener with the
        // MANUAL type, the same type the refresh locker uses.
        ClientAPI.getDocumentsService().getDocument(getActivity(), item.getId(),
                ScreenLocker.LoadingType.MANUAL, this, new ServiceCallback<Document>(getActivity()) {
            @Override
            public void onResponse(final Document result, Meta meta) {
                // The intent is built and the activity started on a new background thread. Only a
                // cache key travels in the intent, not the document itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeFragment.this.getActivity(), DocumentActivity.class);
                        // The document is stored in DocumentCache under a random integer turned
                        // into a string, and whatever put returns is passed as "doc_uid".
                        intent.putExtra("doc_uid", DocumentCache.put(String.valueOf(new Random().nextInt()), result));
                        intent.putExtra("FAVOURITE_PUBLICATION_IDS",
                                (Serializable) ClientAPI.getFavoritesService().getFavoritePublicationIdsByDocument(result));
                        HomeFragment.this.startActivity(intent);
                    }
                }).start();
            }
        });
    }

    /**
     * Groups come in a fixed order: news, statistics, normative, informative. A group is added
     * only when its list is non-null and non-empty, so there are zero to four groups.
     */
    private List<GroupItem> getStore() {
        List<GroupItem> store = new ArrayList<GroupItem>();
        //News
        if (homeData.getNews() != null && !homeData.getNews().isEmpty()) {
            store.add(new GroupItem(getResources().getString(R.string.news), GroupItemType.NEWS));
        }

        //Statistics
        if (homeData.getMarquees() != null && !homeData.getMarquees().isEmpty()) {
            // Computed here, before the adapter draws the statistics header that shows it.
            statisticsTotalCount = getTotalCount();
            store.add(new GroupItem(getResources().getString(R.string.published_today), GroupItemType.STATISTICS));
        }

        //Documents by type
        if (homeData.getNewDocuments() != null) {
            //Normative documents
            if (homeData.getNewDocuments().getNormative() != null && !homeData.getNewDocuments().getNormative().isEmpty()) {
                store.add(new GroupItem(getResources().getString(R.string.normative_documents), GroupItemType.NORMATIVE_DOCUMENTS));
            }
            //Informative documents
            if (homeData.getNewDocuments().getInformative() != null && !homeData.getNewDocuments().getInformative().isEmpty()) {
                store.add(new GroupItem(getResources().getString(R.string.informational_documents), GroupItemType.INFORMATIVE_DOCUMENTS));
            }
        }
        return store;
    }

    /**
     * Null or non-numeric counts are skipped. For example, counts "3", null, "abc" and "5" give 8.
     */
    private int getTotalCount() {
        int totalCount = 0;
        for (Marquee marquee : homeData.getMarquees()) {
            String count = marquee.getCount();
            if (count != null) {
                try {
                    totalCount += Integer.parseInt(count);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return totalCount;
    }

    /**
     * Receives the URL-decoded statistic type and the raw value taken from a marquee link.
     */
    public interface OnStatisticClickListener {
        void onStatisticClick(String type, String value);
    }

    private enum GroupItemType {
        NEWS, STATISTICS, NORMATIVE_DOCUMENTS, INFORMATIVE_DOCUMENTS
    }

    /**
     * Pairs a group header's text with the type that decides its children and click handling.
     */
    private static class GroupItem {
        private String name;
        private GroupItemType type;

        public GroupItem(String name, GroupItemType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public GroupItemType getType() {
            return type;
        }
    }

    /**
     * Only the group list is a snapshot. Child counts and child objects are read live from the
     * outer homeData field.
     */
    private class HomeListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;
        private List<GroupItem> store;

        public HomeListAdapter(LayoutInflater inflater, List<GroupItem> store) {
            this.inflater = inflater;
            this.store = store;
        }

        @Override
        public int getGroupCount() {
            return store.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The null checks return zero for a missing list instead of throwing.
            GroupItemType groupItemType = store.get(groupPosition).getType();
            switch (groupItemType) {
                case NEWS:
                    return getListSize(homeData.getNews());
                case STATISTICS:
                    return getListSize(homeData.getMarquees());
                case NORMATIVE_DOCUMENTS:
                    return getListSize(homeData.getNewDocuments() != null ? homeData.getNewDocuments().getNormative() : null);
                case INFORMATIVE_DOCUMENTS:
                    return getListSize(homeData.getNewDocuments() != null ? homeData.getNewDocuments().getInformative() : null);
                default:
                    return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return store.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Groups exist in store only when their lists were non-null and non-empty, so these
            // lists are present for the same homeData.
            GroupItemType groupItemType = store.get(groupPosition).getType();
            switch (groupItemType) {
                case NEWS:
                    return homeData.getNews().get(childPosition);
                case STATISTICS:
                    return homeData.getMarquees().get(childPosition);
                case NORMATIVE_DOCUMENTS:
                    return homeData.getNewDocuments().getNormative().get(childPosition);
                case INFORMATIVE_DOCUMENTS:
                    return homeData.getNewDocuments().getInformative().get(childPosition);
                default:
                    return null;
            }
        }

        /**
         * Ids are all zero and hasStableIds is false, so the list does not rely on them.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final GroupHolder groupHolder;
            // Holder pattern: a new row gets its views looked up once and stored as the tag, and a
            // recycled row reuses that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.home_list_group_item, parent, false);
                groupHolder = new GroupHolder();
                groupHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            GroupItem item = store.get(groupPosition);
            // The statistics header adds the highlighted total from statisticsTotalCount after its
            // title.
            if (item.getType() == GroupItemType.STATISTICS) {
                groupHolder.groupName.setText(Html.fromHtml(item.getName() + "<font color=#db9b1a>  " + statisticsTotalCount + "</font>"));
            } else {
                groupHolder.groupName.setText(item.getName());
            }
            return convertView;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final GroupItem item = store.get(groupPosition);
            // News and statistics rows use a button layout, while document rows use a two-line
            // text layout.
            switch (item.getType()) {
                case NEWS:
                case STATISTICS:
                    return getNewsOrStatisticView(convertView, parent, item, childPosition, isLastChild);
                case NORMATIVE_DOCUMENTS:
                case INFORMATIVE_DOCUMENTS:
                    return getDocumentView(convertView, parent, item, childPosition);
                default:
                    return null;
            }
        }

        private View getDocumentView(View convertView, ViewGroup parent, GroupItem item, int childPosition) {
            ChildHolder childHolder;
            // With the default single child view type, a recycled row may have either layout. A
            // holder with a button came from a news or statistics row, so a document row is
            // inflated instead.
            if (convertView == null || ((ChildHolder) convertView.getTag()).button != null) {
                convertView = inflater.inflate(R.layout.home_list_document_item, parent, false);
                childHolder = new ChildHolder();
                childHolder.title = (TextView) convertView.findViewById(R.id.document_title);
                childHolder.footer = (TextView) convertView.findViewById(R.id.document_footer_info);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }

            HomeDocument document = null;
            if (item.getType() == GroupItemType.NORMATIVE_DOCUMENTS) {
                document = homeData.getNewDocuments().getNormative().get(childPosition);
            } else if (item.getType() == GroupItemType.INFORMATIVE_DOCUMENTS) {
                document = homeData.getNewDocuments().getInformative().get(childPosition);
            }
            // The title goes through Html.fromHtml with the C.DOT_IN_CIRCLE prefix. The footer
            // joins type, issuer, "N" plus number, and signing date with C.BULLET separators.
            childHolder.title.setText(Html.fromHtml(C.DOT_IN_CIRCLE + document.getTitle()));
            childHolder.footer.setText(
                    C.BULLET + document.getType() + "  " +
                            C.BULLET + document.getIssuer() + " " + C.BULLET + "N" + document.getNumber() + " " + C.BULLET + document.getSigningDate()
            );
            setBackgroundColor(childHolder, document.getState());

            return convertView;
        }

        private void setBackgroundColor(ChildHolder holder, String documentState) {
            int colorId;
            // Only these three state strings get a colour; any other state, null included, is
            // shown in black.
            switch (String.valueOf(documentState)) {
                case "active":
                    colorId = R.color.document_state_active;
                    break;
                case "inactive":
                    colorId = R.color.document_state_inactive;
                    break;
                case "expired":
                    colorId = R.color.document_state_expired;
                    break;
                default:
                    colorId = R.color.black;
            }
            // getColor turns the chosen resource id into the actual colour value for the title
            // text.
            holder.title.setTextColor(getResources().getColor(colorId));
        }

        private View getNewsOrStatisticView(View convertView, ViewGroup parent, final GroupItem item, int childPosition, boolean isLastChild) {
            ChildHolder childHolder;
            // The reverse check: a holder without a button came from a document row and cannot be
            // reused here.
            if (convertView == null || ((ChildHolder) convertView.getTag()).button == null) {
                convertView = inflater.inflate(R.layout.profile_actions_item, parent, false);
                childHolder = new ChildHolder();
                childHolder.button = (Button) convertView.findViewById(R.id.action);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            if (item.getType() == GroupItemType.NEWS) {
                childHolder.button.setText(homeData.getNews().get(childPosition).getTitle());
            } else if (item.getType() == GroupItemType.STATISTICS) {
                Marquee marquee = homeData.getMarquees().get(childPosition);
                // Statistic rows show the marquee name followed by its raw count string.
                childHolder.button.setText(marquee.getName() + "  " + marquee.getCount());
            }

            // The first child gets rounded top corners and the last child rounded bottom corners,
            // so a single child gets both. At density 2.0, 5dp becomes 10px.
            float topRadius = 0f;
            float bottomRadius = 0f;
            if (childPosition == 0) {
                topRadius = pxFromDp(5f);
            }
            if (isLastChild) {
                bottomRadius = pxFromDp(5f);
            }

            GradientDrawable itemDrawable = (GradientDrawable) childHolder.button.getBackground().getCurrent();
            // GradientDrawable takes pairs in the order top-left, top-right, bottom-right,
            // bottom-left. The first four values therefore round the top edge and the last four
            // the bottom edge.
            itemDrawable.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius});
            // Puts the expand drawable at the end of each news or statistics row.
            childHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.expand), null);
            return convertView;
        }

        private float pxFromDp(float dp) {
            // Converts dp to pixels by multiplying by the display density.
            return dp * getActivity().getResources().getDisplayMetrics().density;
        }

        private int getListSize(List list) {
            return list != null ? list.size() : 0;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child click listener to receive taps.
            return true;
        }
    }

    /**
     * Cached header view for a group row, stored as the row's tag.
     */
    private static class GroupHolder {
        TextView groupName;
    }

    /**
     * One holder type serves both child layouts. button is set only for news and statistics rows,
     * while title and footer are set only for document rows.
     */
    private static class ChildHolder {
        TextView title;
        TextView footer;
        Button button;
    }
}
