/*
 * Feeds each touch into a GestureDetector whose onFling decides the swipe. The larger of the
 * horizontal and vertical movement picks the axis, and a swipe fires only when both the movement
 * and the velocity on that axis reach 100. Subclasses implement the four onSwipe methods.
 * setConsumeTouchEvent decides what onTouch returns to the view.
 */
package com.ixleria.ldms.android.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into swipes in four directions.
 */
public abstract class OnGestureListener implements View.OnTouchListener {

    /**
     * Both are in raw touch units: pixels moved, and pixels per second for velocity.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private boolean consumeTouchEvent;

    public OnGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 may be null when the detector did not see the down event; that fling counts
                // as no swipe.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Ties go to the vertical axis: a move of 120 both ways is checked as a vertical
                // swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: a 150 px move at 80 px/s is rejected for low speed, while 150 px at
                    // 300 px/s passes; false means no swipe was reported.
                    if (Math.abs(diffX) < SWIPE_THRESHOLD || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) {
                        return false;
                    }
                    // Positive x runs to the right.
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(diffY) < SWIPE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) {
                        return false;
                    }
                    // Positive y runs down the screen, so it is a swipe to the bottom.
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Whether onTouch reports touch events as consumed.
     */
    public void setConsumeTouchEvent(boolean consumeTouchEvent) {
        this.consumeTouchEvent = consumeTouchEvent;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's own result is ignored; onTouch returns consumeTouchEvent, which is false
        // by default, so the view still handles the touch unless told otherwise.
        gestureDetector.onTouchEvent(event);
        return consumeTouchEvent;
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeTop();

    public abstract void onSwipeBottom();
}
