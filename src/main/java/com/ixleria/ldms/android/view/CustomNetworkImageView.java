package com.ixleria.ldms.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that can also show a local bitmap (e.g. a picked photo) in place of the
 * server image, until a URL is set again.
 */
public class CustomNetworkImageView extends NetworkImageView {

    private Bitmap localBitmap;

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        localBitmap = bitmap;
        // Drops the server image and any request still loading it.
        super.setImageUrl(null, null);
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        localBitmap = null;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Without a URL, NetworkImageView clears the image on every layout; keep the local one.
        if (bitmap == null && localBitmap != null) {
            return;
        }
        super.setImageBitmap(bitmap);
    }
}
