/*
 * Checks how API answers reach a ServiceCallback. A wrapped search answer yields data plus Meta.
 * HTTP failures, non-JSON pages, unreachable hosts, empty JSON objects and raw Volley errors each
 * become a ServiceException with a specific ServiceErrorCode. Requests go through searchDocuments
 * or loadHomeData with a recording callback that writes into the shared outcome array, and
 * waitUntil pumps the main looper until outcome[0] is set. One test points the ldms.api.url
 * property at a local HttpServer that answers {}, and restores it in finally.
 */
package com.ixleria.ldms.android.api;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.common.json.VolleyErrorWrapper;
import com.ixleria.ldms.android.api.service.model.Meta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The JSON envelope (JsonCallbackWrapper, JsonResponseListener) and the error codes of VolleyErrorWrapper. */
public class EnvelopeTest extends ServerTestBase {

    /**
     * outcome[0] holds the result or the ServiceException, and outcome[1] holds the Meta. Only one
     * request uses the array at a time, so a null outcome[0] means no answer has come yet.
     */
    private final Object[] outcome = new Object[2];

    /** GETs the href as a search page would be fetched; fills outcome with data and meta, or the error. */
    private void get(String href) throws Exception {
        // A plain activity, built through setup(), serves as the request's context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClientAPI.getDocumentsService().searchDocuments(activity, href, ScreenLocker.LoadingType.NONE, null,
                this.<DocumentSearchResultWrapper>recorder());
        awaitOutcome();
    }

    /** A callback that fills outcome with the data and meta, or the error. */
    private <T> ServiceCallback<T> recorder() {
        // Both slots are cleared before the callback is handed out, so an earlier call's answer
        // cannot satisfy awaitOutcome at once.
        outcome[0] = outcome[1] = null;
        return new ServiceCallback<T>() {
            @Override
            public void onResponse(T result, Meta meta) {
                outcome[0] = result;
                outcome[1] = meta;
            }

            @Override
            public void onError(ServiceException exception) {
                // Errors only fill slot 0 and leave the Meta slot null after the reset, so success
                // and failure are told apart by the type in outcome[0].
                outcome[0] = exception;
            }
        };
    }

    private void awaitOutcome() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        });
    }

    private ServiceErrorCode errorOf(String href) throws Exception {
        get(href);
        // This cast assumes the request failed; a successful answer would throw ClassCastException
        // here.
        return ((ServiceException) outcome[0]).getCode();
    }

    @Test
    public void envelopeGivesDataAndMeta() throws Exception {
        get(server.baseUrl() + "documents-search?group=law&limit=1");
        DocumentSearchResultWrapper page = (DocumentSearchResultWrapper) outcome[0];
        // With limit=1 the page holds one of the two matching documents, so the pagination's next
        // link must point at page 2.
        assertEquals("2", page.getTotalCount());
        assertEquals(1, page.getDocuments().size());
        assertTrue(((Meta) outcome[1]).getPagination().getNext().getHref().endsWith("page=2"));
    }

    @Test
    public void serverFailuresBecomeServiceErrorCodes() throws Exception {
        assertEquals(ServiceErrorCode.NOT_FOUND, errorOf(server.baseUrl() + "document/999"));
        assertTrue(((ServiceException) outcome[0]).getErrorData().contains("document not found"));
        assertEquals(ServiceErrorCode.FORBIDDEN, errorOf(server.baseUrl() + "favorites"));
        assertEquals(ServiceErrorCode.SERVER_ERROR, errorOf(server.siteUrl() + "/document/view/1")); // not JSON
        // For that non-JSON page the error message comes out as the empty string.
        assertEquals("", ((ServiceException) outcome[0]).getErrorMessage());
        // Port 1 on loopback is expected to refuse the connection, which maps to NETWORK_ERROR.
        assertEquals(ServiceErrorCode.NETWORK_ERROR, errorOf("http://127.0.0.1:1/api/home"));
    }

    @Test
    public void answersWithoutAResultAreErrors() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        // The handler answers every path with status 200 and the two-byte body {}, a JSON object
        // with no result in it.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            }
        });
        empty.start();
        // The current API base is saved so that finally can put it back for later tests, whether
        // or not the assertions pass.
        String api = System.getProperty("ldms.api.url");
        String base = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api/";
        try {
            assertEquals(ServiceErrorCode.SERVER_ERROR, errorOf(base + "documents-search"));
            // the home data the background loader asks for
            System.setProperty("ldms.api.url", base);
            // loadHomeData is given no URL, unlike the search call, so the property has to be
            // switched to the empty server first.
            ClientAPI.getHomeService().loadHomeData(App.getSelf(), ScreenLocker.LoadingType.NONE, this.<Void>recorder());
            awaitOutcome();
            assertTrue(outcome[0] instanceof ServiceException);
        } finally {
            System.setProperty("ldms.api.url", api);
            empty.stop(0);
        }
    }

    @Test
    public void volleyErrorsMapByTypeAndStatus() {
        // Each row pairs a Volley error with the code it must map to. AuthFailureError maps by
        // response: 401 gives UNAUTHORIZED, and no response gives AUTH_FAILURE_ERROR. ServerError
        // gives NOT_ACCEPTABLE only for 406, and SERVER_ERROR for both 400 and 503. Timeout and
        // parse errors get their own codes, and the bare base class gives UNKNOWN_ERROR.
        Object[][] cases = {
                {new AuthFailureError(response(401)), ServiceErrorCode.UNAUTHORIZED},
                {new AuthFailureError(), ServiceErrorCode.AUTH_FAILURE_ERROR},
                {new ServerError(response(406)), ServiceErrorCode.NOT_ACCEPTABLE},
                {new ServerError(response(400)), ServiceErrorCode.SERVER_ERROR},
                {new ServerError(response(503)), ServiceErrorCode.SERVER_ERROR},
                {new TimeoutError(), ServiceErrorCode.TIMEOUT_ERROR},
                {new ParseError(), ServiceErrorCode.PARSE_ERROR},
                {new VolleyError(), ServiceErrorCode.UNKNOWN_ERROR},
        };
        for (Object[] c : cases) {
            assertEquals(c[1], VolleyErrorWrapper.getServiceException((VolleyError) c[0]).getCode());
        }
    }

    private static NetworkResponse response(int status) {
        // Builds a response with the given status, a {} body, null headers and notModified false.
        return new NetworkResponse(status, "{}".getBytes(), null, false);
    }
}
