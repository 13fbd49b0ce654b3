/*
 * Hosts the profile tab, which has a child container and a progress overlay. The child is either
 * the logged-in or the logged-out profile fragment, chosen from App.USER. setUpLayout swaps the
 * child only when the shown one does not match the user state. It runs on view creation, on resume
 * and whenever onUserStateChange is called through the App.USER_STATE_LISTENERS registry, where
 * this fragment is listed from view creation until pause and again after each resume. startLoading
 * and stopLoading toggle the overlay and need onCreateView to have run first.
 */
package com.ixleria.ldms.android.fragment.profile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.listener.UserStateListener;

import java.util.Random;

public class ProfileFragment extends Fragment implements UserStateListener, LoadingListener {

    private String listenerId;
    /**
     * Overlay shown during loads, and null until onCreateView runs.
     */
    private RelativeLayout progressBarContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        initProgressbarContainer(view);

        // A random key registers this fragment in App.USER_STATE_LISTENERS. onPause removes the
        // entry under the same key, and onResume puts it back.
        listenerId = String.valueOf((new Random()).nextInt());
        App.USER_STATE_LISTENERS.put(listenerId, this);

        setUpLayout();

        return view;
    }

    private void initProgressbarContainer(View view) {
        progressBarContainer = (RelativeLayout) view.findViewById(R.id.progress_bar_container);
        // Swallow touches so the content below cannot be used while loading
        progressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        // Re-registering and rebuilding on resume picks up any login or logout that happened while
        // the fragment was paused and off the listener registry.
        App.USER_STATE_LISTENERS.put(listenerId, this);
        setUpLayout();
        super.onResume();
    }

    @Override
    public void onPause() {
        App.USER_STATE_LISTENERS.remove(listenerId);
        super.onPause();
    }

    private void setUpLayout() {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.profile_fragment_container);
        // The child is replaced only on a mismatch. With a user, a missing or logged-out child
        // becomes logged-in, and without one, a missing or logged-in child becomes logged-out. If
        // the right child is already shown, an empty transaction is committed and the child keeps
        // its state.
        if (App.USER != null && (fragment == null || fragment instanceof ProfileFragmentLoggedOut)) {
            transaction.replace(R.id.profile_fragment_container, new ProfileFragmentLoggedIn());
        } else if (App.USER == null && (fragment == null || fragment instanceof ProfileFragmentLoggedIn)) {
            transaction.replace(R.id.profile_fragment_container, new ProfileFragmentLoggedOut());
        }

        transaction.commit();
    }

    @Override
    public void onUserStateChange() {
        setUpLayout();
    }

    @Override
    public void startLoading() {
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoading() {
        progressBarContainer.setVisibility(View.GONE);
    }
}
