package com.ixleria.ldms.android.api.service.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Singleton wrapper of Volley's RequestQueue for managing HTTP parameters and image loading
 */
public class RequestQueue {

    /**
     * Only the Context passed on the first getInstance call is kept; contexts passed later are
     * ignored.
     */
    private static RequestQueue instance;
    private static ImageLoader imageLoader;
    private static Context context;
    private com.android.volley.RequestQueue requestQueue;
    private DefaultHttpClient defaultHttpClient;

    private RequestQueue(Context context) {
        // The Context stays in a static field for the life of the process, so the application
        // context is the one to pass.
        RequestQueue.context = context;
    }

    /**
     * synchronized so concurrent first calls create only one instance and one ImageLoader.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if (null == instance) {
            instance = new RequestQueue(context);
            // Must run after instance is assigned, because initImageLoader reads instance to
            // obtain the queue.
            initImageLoader();
        }
        return instance;
    }

    /**
     * Method to init all Bitmap caching releated variables
     */
    private static void initImageLoader() {
        // Overrides request creation so image downloads carry the same headers as JSON API calls,
        // including the API key when set.
        imageLoader = new ImageLoader(instance.getRequestQueue(), new BitmapLruCache()) {
            @Override
            protected Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight, final String cacheKey) {

                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha; a
                // 1000x1000 image takes about 2 MB instead of 4 MB.
                return new ImageRequest(requestUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                onGetImageSuccess(cacheKey, response);
                            }
                        },
                        maxWidth, maxHeight, Bitmap.Config.RGB_565,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onGetImageError(cacheKey, error);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Headers are built per request, so a locale change reaches image requests
                        // too.
                        return HTTPHeadersManager.getRequestJsonHeaders(context);
                    }
                };
            }
        };
    }

    /**
     * Method to get ImageLoader instance
     *
     * @return ImageLoader instance
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Getter method that returns RequestQueue instance backed by HttpClientStack, creating it if it's needed
     *
     * @return RequestQueue instance
     */
    public com.android.volley.RequestQueue getRequestQueue() {
        // Lazily created, without its own lock; the first creation happens inside synchronized
        // getInstance through initImageLoader.
        if (null == requestQueue) {
            setUpHttpClient();
            requestQueue = Volley.newRequestQueue(context,
                    new HttpClientStack(this.defaultHttpClient));
        }
        return requestQueue;
    }

    /**
     * Method that adds request to requestQueue
     *
     * @param request corresponding application generated request
     */
    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * Sets up HTTP connection parameters for DefaultHttpClient object, which is used while sending requests
     */
    private void setUpHttpClient() {

        // Connecting may take up to 4 s, and a read may wait up to 8 s without data before
        // failing.
        final int TIMEOUT_CONNECTION = 4000;
        final int TIMEOUT_SOCKET = 8000;

        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);

        // Setting HTTP, SSL Protocols schemes, default ports of these protocols for parsing URI with SSL support
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http and https are registered, with 80 and 443 as their default ports; other
        // schemes cannot be executed by this client.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory ssl = SSLSocketFactory.getSocketFactory();
        ssl.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", ssl, 443));

        // Thread-safe connection manager shared by the request threads
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // Creating new HttpClient
        this.defaultHttpClient = new DefaultHttpClient(cm, params);
    }
}
