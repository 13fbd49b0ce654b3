/*
 * Base for document menu fragments that turns a left swipe into a callback on the host activity.
 * onActivityCreated requires that activity to implement OnDocumentMenuSwipeListener and builds the
 * gesture listener. Subclasses then call postActivityCreated to attach the listener to a view.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.ixleria.ldms.android.listener.OnGestureListener;

public abstract class DocumentMenuBaseFragment extends Fragment {
    protected OnGestureListener gestureListener;
    protected OnDocumentMenuSwipeListener swipeListener;

    /**
     * Has to be called after onActivityCreated, because gestureListener is null until then. A null
     * view is ignored.
     */
    protected void postActivityCreated(View view, boolean consumeOnTouchEvent) {
        if (view != null) {
            gestureListener.setConsumeTouchEvent(consumeOnTouchEvent);
            view.setOnTouchListener(gestureListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            swipeListener = (OnDocumentMenuSwipeListener) getActivity();
            gestureListener = new OnGestureListener(getActivity()) {
                @Override
                public void onSwipeRight() {
                }

                @Override
                public void onSwipeLeft() {
                    // Only a left swipe acts; the other three directions are left empty.
                    swipeListener.onDocumentMenuSwipe();
                }

                @Override
                public void onSwipeTop() {
                }

                @Override
                public void onSwipeBottom() {

                }
            };
        } catch (ClassCastException e) {
            // Turns the failed cast into an exception that names the interface the host activity
            // must implement.
            throw new IllegalStateException("DocumentActivity must implement OnDocumentMenuSwipeListener!");
        }
    }

    public interface OnDocumentMenuSwipeListener {
        void onDocumentMenuSwipe();
    }
}
