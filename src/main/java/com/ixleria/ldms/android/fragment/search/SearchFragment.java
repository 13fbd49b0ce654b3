/*
 * Builds a search screen that holds a search form and a result list inside a SlidingPaneLayout,
 * with a full-screen progress overlay driven through LoadingListener. onCreateView inflates the
 * layout, wires the pane and its indicator, then adds a SearchFormFragment and a
 * SearchResultFragment to their containers only when the FragmentManager has none there yet, so
 * recreation does not stack a second copy. Whether the pane is open is saved in
 * onSaveInstanceState and read back in initSlidingPaneLayout. The indicator and the form separator
 * are switched as a pair, so exactly one of them is visible. All view fields are assigned in
 * onCreateView, so closeSlidingLayout, startLoading and stopLoading need the view created first.
 */
package com.ixleria.ldms.android.fragment.search;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.listener.LoadingListener;

public class SearchFragment extends Fragment implements LoadingListener {

    private RelativeLayout progressBarContainer;
    private SlidingPaneLayout slidingPaneLayout;
    private LinearLayout slidingIndicator;
    private View formSeparator;

    /**
     * Bundle key under which the pane's open state is saved and restored.
     */
    private static final String SLIDING_PANE_OPENED = "sliding_pane_opened";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SLIDING_PANE_OPENED, slidingPaneLayout.isOpen());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_fragment, container, false);
        initSlidingPaneLayout(root, savedInstanceState);
        initProgressbarContainer(root);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.search_form_container) == null) {
            fragmentTransaction.add(R.id.search_form_container, new SearchFormFragment());
        }
        if (fragmentManager.findFragmentById(R.id.search_result_container) == null) {
            fragmentTransaction.add(R.id.search_result_container, new SearchResultFragment());
        }
        // One commit adds whichever child fragments were missing, possibly none.
        fragmentTransaction.commit();
        return root;
    }

    private void initProgressbarContainer(View root) {
        progressBarContainer = (RelativeLayout) root.findViewById(R.id.progress_bar_container);
        // Swallow all touches so the content underneath can't be used while loading
        progressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initSlidingPaneLayout(View root, Bundle savedInstanceState) {
        formSeparator = root.findViewById(R.id.form_separator);
        slidingPaneLayout = (SlidingPaneLayout) root.findViewById(R.id.search_sliding_layout);
        // A transparent fade colour keeps the covered panel from being dimmed while the pane
        // slides.
        slidingPaneLayout.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
        slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Hides the indicator as soon as a drag starts; the visibility check skips the
                // update on every later offset of the same slide.
                if (slidingIndicator.getVisibility() == View.VISIBLE) {
                    updateSlidingIndicator(false);
                }
            }

            @Override
            public void onPanelOpened(View panel) {
                updateSlidingIndicator(false);
            }

            @Override
            public void onPanelClosed(View panel) {
                updateSlidingIndicator(true);
            }
        });
        // Must run before the state restore below, because updateSlidingIndicator dereferences
        // slidingIndicator.
        initSlidingIndicator(root);

        // With no saved state the pane starts open; e.g. a saved false leaves the pane untouched
        // and shows the indicator.
        boolean openedState = true;
        if (savedInstanceState != null) {
            openedState = savedInstanceState.getBoolean(SLIDING_PANE_OPENED);
        }
        if (openedState) {
            slidingPaneLayout.openPane();
        }
        // Sets the indicator for the restored state directly: open gives a hidden indicator and a
        // visible separator.
        updateSlidingIndicator(!openedState);
    }

    private void initSlidingIndicator(View root) {
        slidingIndicator = (LinearLayout) root.findViewById(R.id.search_sliding_indicator);
        slidingIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPaneLayout.openPane();
            }
        });
    }

    /**
     * INVISIBLE keeps both views' layout space; the indicator is clickable only while shown, so a
     * hidden indicator cannot reopen the pane.
     */
    private void updateSlidingIndicator(boolean visible) {
        if (visible) {
            slidingIndicator.setVisibility(View.VISIBLE);
            formSeparator.setVisibility(View.INVISIBLE);
        } else {
            slidingIndicator.setVisibility(View.INVISIBLE);
            formSeparator.setVisibility(View.VISIBLE);
        }
        slidingIndicator.setClickable(visible);
    }

    public void closeSlidingLayout() {
        // Closing the pane reaches onPanelClosed, which shows the indicator.
        slidingPaneLayout.closePane();
    }

    @Override
    public void startLoading() {
        // The visible overlay consumes every touch through the listener set in
        // initProgressbarContainer.
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoading() {
        // GONE also removes the overlay from layout, unlike the INVISIBLE used for the indicator.
        progressBarContainer.setVisibility(View.GONE);
    }
}
