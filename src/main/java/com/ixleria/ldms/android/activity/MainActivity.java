/*
 * Hosts the main tabbed screen: an action bar in tab mode kept in step with a ViewPager backed by
 * ViewPagerStatefulAdapter. If launched with a "documentId" extra, it fetches that document and
 * opens DocumentActivity. A registered receiver handles HOME_DATA_DOWNLOAD_ACTION by hiding the
 * home page's last-update view. It relays search-form results to the result fragment and statistic
 * clicks to the search form. App timers are switched on resume and pause.
 */
package com.ixleria.ldms.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.LocaleHelper;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.request.DocumentFilter;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.fragment.home.HomeFragment;
import com.ixleria.ldms.android.fragment.search.SearchFormFragment;
import com.ixleria.ldms.android.fragment.search.SearchFragment;
import com.ixleria.ldms.android.fragment.search.SearchResultFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.Serializable;
import java.util.Random;

public class MainActivity extends Activity implements ActionBar.TabListener,
        SearchFormFragment.OnSearchCompleteListener, HomeFragment.OnStatisticClickListener {

    public static final String HOME_DATA_DOWNLOAD_ACTION = "home_data_download_action";
    private BroadcastReceiver receiver;
    private ViewPager viewPager;
    private ActionBar actionBar;
    private ViewPagerStatefulAdapter viewPagerAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Order matters: the page listener uses actionBar, and both setUpTabs and the receiver
        // read viewPagerAdapter, so the action bar and pager must be set up first.
        setUpActionBar();
        setUpViewPager();
        setUpTabs();
        setUpBroadcastReceiver();
        startDocumentActivityIfRequired();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data-loading timer starts only when resuming from the background. The background
        // timer is always stopped here and restarted in onPause.
        if (App.isFromBackground()) {
            App.startDataLoadingTimer();
        }
        App.stopBackgroundTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.startBackgroundTimer();
    }

    private void startDocumentActivityIfRequired() {
        if (getIntent().getExtras() == null) {
            return;
        }
        final String documentId = getIntent().getExtras().getString("documentId");
        if (documentId == null) {
            return;
        }
        // getExtras() returns a copy, so the extra has to be removed from the intent itself
        getIntent().removeExtra("documentId");
        ClientAPI.getDocumentsService().getDocument(this, documentId,
                ScreenLocker.LoadingType.DEFAULT, null,
                new ServiceCallback<Document>(this) {

            @Override
            public void onResponse(Document document, Meta meta) {
                Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
                intent.putExtra("doc_uid", DocumentCache.
                        put(String.valueOf(new Random().nextInt()), document));
                // The favourite publication ids for this document go along with it under
                // "FAVOURITE_PUBLICATION_IDS".
                intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable)
                        ClientAPI.getFavoritesService().
                                getFavoritePublicationIdsByDocument(document));
                MainActivity.this.startActivity(intent);
            }
        });
    }

    private void setUpBroadcastReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents with a null action, or a different one, are ignored.
                if (intent.getAction() != null && intent.getAction().equals(HOME_DATA_DOWNLOAD_ACTION)) {
                    // The home page's fragment may be null if that page has not been created yet.
                    HomeFragment homeFragment = (HomeFragment) viewPagerAdapter.
                            getRegisteredFragment(ViewPagerStatefulAdapter.HOME);
                    if (homeFragment != null) {
                        homeFragment.hideLastUpdateTimeView();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(HOME_DATA_DOWNLOAD_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in setUpBroadcastReceiver. It runs before super.onDestroy,
        // together with the adapter's own cleanup.
        unregisterReceiver(receiver);
        viewPagerAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    private void setUpActionBar() {
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    private void setUpViewPager() {
        viewPagerAdapter = new ViewPagerStatefulAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(viewPagerAdapter);
        // With a limit of TAB_COUNT, all pages stay alive (for example, page 4 keeps pages 0 to 3
        // within range), so registered fragments at indexes 0 and 1 remain reachable from any tab.
        viewPager.setOffscreenPageLimit(ViewPagerStatefulAdapter.TAB_COUNT);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the selected tab in step when the page is swiped; selecting a tab moves
                // the pager in return through onTabSelected.
                actionBar.setSelectedNavigationItem(position);
            }
        });
    }

    private void setUpTabs() {
        // One tab per adapter page, in page order, so a tab's position equals its pager index.
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab().setCustomView(R.layout.main_tab)
                    .setText(viewPagerAdapter.getPageTitle(i))
                    .setTabListener(this);
            // HOME, and any position past INFO, uses the home icon.
            int tabIconId = R.drawable.home;
            switch (i) {
                case ViewPagerStatefulAdapter.SEARCH:
                    tabIconId = R.drawable.search;
                    break;
                case ViewPagerStatefulAdapter.FAVORITES:
                    tabIconId = R.drawable.favorites;
                    break;
                case ViewPagerStatefulAdapter.PROFILE:
                    tabIconId = R.drawable.profile;
                    break;
                case ViewPagerStatefulAdapter.INFO:
                    tabIconId = R.drawable.info_tab_icon;
                    break;
                default:
                    break;
            }
            // The icon is the background of the custom tab layout's tab_icon view.
            tab.getCustomView().findViewById(R.id.tab_icon).setBackgroundResource(tabIconId);
            actionBar.addTab(tab);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Hides the soft keyboard, if a view has focus, before switching pages.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Moves the pager to the tab's index, which equals the page index because tabs are added
        // in page order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onSearchComplete(DocumentSearchResultWrapper wrapper,
                                 DocumentFilter filter, Meta meta) {

        // Looked up by container id; if the result fragment is not attached yet, the results are
        // dropped.
        Fragment searchResultFragment = getFragmentManager().findFragmentById(R.id.search_result_container);
        if (searchResultFragment != null) {
            ((SearchResultFragment) searchResultFragment).updateSearchResults(wrapper, filter, meta);
        }
        // The search page's fragment may not be registered yet, in which case its sliding layout
        // is left alone.
        Fragment searchFragment = viewPagerAdapter.getRegisteredFragment(ViewPagerStatefulAdapter.SEARCH);
        if (searchFragment != null) {
            ((SearchFragment) searchFragment).closeSlidingLayout();
        }
    }

    @Override
    public void onStatisticClick(String filterListName, String filterListItemValue) {
        SearchFormFragment searchFormFragment = (SearchFormFragment) getFragmentManager().
                findFragmentById(R.id.search_form_container);
        // If the search form is not attached, the click is ignored and the tab does not change.
        if (searchFormFragment == null) return;

        // Switches to the search page before passing the chosen filter to the form.
        viewPager.setCurrentItem(ViewPagerStatefulAdapter.SEARCH);
        searchFormFragment.onStatisticClick(filterListName, filterListItemValue);
    }

    /**
     * Returns the adapter created in setUpViewPager; it is null until onCreate has run.
     */
    public ViewPagerStatefulAdapter getViewPagerAdapter() {
        return viewPagerAdapter;
    }
}
