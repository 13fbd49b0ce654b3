/*
 * Bridge object the document page reaches as "Android"; the page calls its annotated methods from
 * JavaScript, which WebView runs on a background thread. Part info parsed in
 * onFinishedSettingStatistics lands in the static PART_INFO, shared by every instance, and
 * onResize forwards to the fragment's listener to restore scrolling.
 */
package com.ixleria.ldms.android.fragment.document;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.ixleria.ldms.android.model.document.ShortPartInfo;
import com.google.gson.Gson;

public class WebViewInterface {
    public static ShortPartInfo PART_INFO;
    private DocumentFragment.HtmlSizeListener listener;
    private Context context;

    public WebViewInterface(Context context, DocumentFragment.HtmlSizeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void onFinishedSettingStatistics(String parts) {
        Gson gson = new Gson();
        // Replaces PART_INFO with the parsed JSON from the page.
        PART_INFO = gson.fromJson(parts, ShortPartInfo.class);
    }

    @JavascriptInterface
    public void onResize() {
        Log.i("WebViewInterface", "on resize");
        listener.onResize();
    }

    @JavascriptInterface
    public void onSetResizeListener() {
        Log.i("WebViewInterface", "on set resize listener");
    }
}
