/*
 * A ScrollView that reports every scroll position change to one registered listener, passing
 * itself with the new and old offsets, before the normal ScrollView handling runs.
 */
package com.ixleria.ldms.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewForFadingActionBar extends ScrollView {
    public ScrollViewForFadingActionBar(Context context) {
        super(context);
    }

    public ScrollViewForFadingActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewForFadingActionBar(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Must be set before the view first scrolls, because onScrollChanged calls it without checking
     * for null.
     */
    private OnScrollViewListener mOnScrollViewListener;

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mOnScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * x and y are the new scroll offsets, and oldX and oldY are the previous ones.
     */
    public static interface OnScrollViewListener {
        public void onScrollChanged(
                ScrollViewForFadingActionBar scrollViewForFadingActionBar,
                int x, int y,
                int oldX, int oldY);
    }

}
