package com.ixleria.ldms.android.listener;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener for a TextView that reports a tap on one of its compound drawables through
 * onDrawableClick; other touches go on to the view.
 */
public abstract class DrawableClickListener implements View.OnTouchListener {

    protected final TextView view;

    public DrawableClickListener(TextView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isDrawableTouched(event)) {
            return onDrawableClick();
        }
        return false;
    }

    protected abstract boolean isDrawableTouched(MotionEvent event);

    /**
     * Called when the drawable is tapped; returns whether the touch is consumed.
     */
    public abstract boolean onDrawableClick();

    /**
     * Reacts to taps on the right compound drawable.
     */
    public static abstract class RightDrawableClickListener extends DrawableClickListener {

        public RightDrawableClickListener(TextView view) {
            super(view);
        }

        @Override
        protected boolean isDrawableTouched(MotionEvent event) {
            Drawable drawable = view.getCompoundDrawables()[2];
            return drawable != null && event.getX()
                    >= view.getWidth() - view.getPaddingRight() - drawable.getBounds().width();
        }
    }
}
