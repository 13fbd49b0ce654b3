package com.ixleria.ldms.android.adapter.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ixleria.ldms.android.fragment.favorite.FavoriteFragment;
import com.ixleria.ldms.android.fragment.home.HomeFragment;
import com.ixleria.ldms.android.fragment.info.InfoFragment;
import com.ixleria.ldms.android.fragment.profile.ProfileFragment;
import com.ixleria.ldms.android.fragment.search.SearchFragment;

import java.lang.ref.WeakReference;

public class ViewPagerStatefulAdapter extends FragmentStatePagerAdapter {
    /**
     * These positions must match the cases in getItem, and TAB_COUNT must equal their number.
     */
    public static final int HOME = 0;
    public static final int SEARCH = 1;
    public static final int FAVORITES = 2;
    public static final int PROFILE = 3;
    public static final int INFO = 4;
    public static final int TAB_COUNT = 5;
    private SparseArray<WeakReference<Fragment>> registeredFragments = new SparseArray<>();

    public ViewPagerStatefulAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case HOME:
                return new HomeFragment();
            case SEARCH:
                return new SearchFragment();
            case FAVORITES:
                return new FavoriteFragment();
            case PROFILE:
                return new ProfileFragment();
            case INFO:
                return new InfoFragment();
        }
        // Reached only for positions outside 0..4, which are not requested while getCount returns
        // TAB_COUNT.
        return new Fragment();
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return TAB_COUNT;
    }


    /**
     * On each Fragment instantiation we are saving the reference of that Fragment in a SparseArray
     * It will help us to retrieve the Fragment by position
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // A weak reference keeps this registry from holding a fragment in memory after the pager
        // lets it go.
        registeredFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }


    /**
     * Remove the saved reference from our SparseArray on the Fragment destroy
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Get the Fragment by position
     *
     * @param position tab position of the fragment
     */
    public Fragment getRegisteredFragment(int position) {
        // Null when the page was never instantiated, was destroyed, or its fragment has been
        // collected.
        WeakReference<Fragment> weakFragment = registeredFragments.get(position);
        if (weakFragment != null) {
            return weakFragment.get();
        }
        return null;
    }

    /**
     * Must be called by the owner. The adapter does not call it on its own.
     */
    public void onDestroy() {
        //remove all reference
        registeredFragments.clear();
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // Discards the saved fragment states from FragmentStatePagerAdapter, so restored pages
            // start with fresh state and the saved Bundle stays small.
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }

        return bundle;
    }
}
