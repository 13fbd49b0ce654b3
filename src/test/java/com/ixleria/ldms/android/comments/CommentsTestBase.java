package com.ixleria.ldms.android.comments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.view.LoginDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Regular start in English, login through LoginDialog, document opening, lists and session expiry for the comment tests. */
public abstract class CommentsTestBase extends ServerTestBase {

    /** A regular start in English: the data the first start stored is there. */
    @Before
    public void regularStart() throws Exception {
        firstStartDone("en");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Fills in and submits the login dialog that is showing. */
    protected static void submitLogin(String user, String password) throws Exception {
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.USER != null;
            }
        });
    }

    protected static void login(Activity activity, String user, String password) throws Exception {
        LoginDialog.show(activity, null);
        submitLogin(user, password);
    }

    /** Logs in (user null: stays logged out), loads the document as the app does (going on past a paid notice) and starts DocumentActivity with it. */
    protected static DocumentActivity openDocument(String docId, String user, String password) throws Exception {
        final Document[] doc = new Document[1];
        Activity main = main();
        if (user != null) {
            login(main, user, password);
        }
        ClientAPI.getDocumentsService().getDocument(main, docId, ScreenLocker.LoadingType.DEFAULT, null, new ServiceCallback<Document>(main) {
            @Override
            public void onResponse(Document result, Meta meta) {
                doc[0] = result;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog paid = ShadowDialog.getLatestDialog();
                if (paid != null && paid.isShowing() && paid.findViewById(R.id.go) != null) {
                    paid.findViewById(R.id.go).performClick();
                }
                return doc[0] != null;
            }
        });
        Intent intent = new Intent(main, DocumentActivity.class).putExtra("doc_uid", DocumentCache.put("doc" + docId, doc[0]));
        return Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
    }

    /** Waits until the list with this id under root holds count rows besides its footer and the window has laid them out. */
    protected static ListView rows(final Callable<View> root, final int id, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ListView list = root.call() == null ? null : (ListView) root.call().findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
            }
        });
        idle();
        return (ListView) root.call().findViewById(id);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static void waitForLogout() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.USER == null;
            }
        });
    }

    /** Ends the app's session on the server, as an expired session would be. */
    protected static void expireSession() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "user/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", App.SESSION_NAME + "=" + App.SESSION_ID);
        connection.getResponseCode();
        connection.disconnect();
    }
}
