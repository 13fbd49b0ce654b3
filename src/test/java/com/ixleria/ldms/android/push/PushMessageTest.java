/*
 * Feeds data maps to the Firebase messaging service and taps the notifications it posts, through
 * AppActivity and then MainActivity, up to the DocumentActivity each one opens. A token refresh on
 * the instance-ID service is also checked: the token moves into preferences, and after login it
 * replaces the old token on the server. start() grants permissions, fixes the locale to English
 * and marks the app as coming from the background before any test runs.
 */
package com.ixleria.ldms.android.push;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.AppActivity;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.Void;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.firebase.LDMSFirebaseInstanceIDService;
import com.ixleria.ldms.android.firebase.LDMSFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages open their document; a refreshed device token is registered. */
public class PushMessageTest extends ServerTestBase {
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        App.getSelf().setPermissionsGranted(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("locale_key", "en").commit();
        // Marks the app as coming from the background before messages arrive.
        App.setFromBackground(true);
    }

    /**
     * Arguments alternate key and value, so an odd count would read past the end; the returned
     * list holds every notification posted so far, not just this message's.
     */
    private static List<Notification> receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(LDMSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the notification: AppActivity starts MainActivity with the notification's extras. */
    private static MainActivity open(Notification notification) {
        // The intent saved in the notification's content PendingIntent is what a tap would deliver
        // to AppActivity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        AppActivity app = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Taps the notification and waits for the document it opens. */
    private static String openedDocumentId(Notification notification) throws Exception {
        final MainActivity main = open(notification);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent document = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        // The started intent carries only a cache key, so the document id is read back from
        // DocumentCache.
        return DocumentCache.get(document.getStringExtra("doc_uid")).getId();
    }

    @Test
    public void eachNotificationOpensItsOwnDocument() throws Exception {
        receive("title", "New law", "text", "Law on the Public Register", "documentId", "2");
        List<Notification> posted = receive("title", "New decree", "text", "Decree No 77", "documentId", "4");
        // Two messages give two separate notifications, and each must open its own document id,
        // not the last one received.
        assertEquals(2, posted.size());
        Map<String, String> opened = new HashMap<>();
        for (Notification notification : posted) {
            opened.put(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText(),
                    openedDocumentId(notification));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("New law: Law on the Public Register", "2");
        expected.put("New decree: Decree No 77", "4");
        assertEquals(expected, opened);
    }

    @Test
    public void messageNeedsTitleAndTextAndMayLackTheDocument() throws Exception {
        // A message missing either the title or the text posts nothing, while one without
        // documentId still posts and opens main without starting any document.
        assertEquals(0, receive("text", "t", "documentId", "2").size());
        assertEquals(0, receive("title", "t", "documentId", "2").size());
        List<Notification> posted = receive("title", "t", "text", "x");
        assertEquals(1, posted.size());
        MainActivity main = open(posted.get(0));
        assertNull(main.getIntent().getStringExtra("documentId"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refreshedTokenIsRegisteredOnceLoggedIn() throws Exception {
        // The old token is stored as the current one and already registered for nino, so the
        // refresh must move it into the old-token key.
        prefs.edit().putString("device_messaging_current_token", "old-token").commit();
        server.devTokens("nino").add("old-token");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Robolectric.setupService(LDMSFirebaseInstanceIDService.class).onTokenRefresh();
        final String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("device_messaging_current_token", null));
        assertEquals("old-token", prefs.getString("device_messaging_old_token", null));

        main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.PROFILE).getView().findViewById(R.id.login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name)).setText("nino");
        ((EditText) dialog.findViewById(R.id.password)).setText("nino123");
        dialog.findViewById(R.id.login_submit).performClick();
        // the old-token key takes the current token once both requests succeeded
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return token.equals(prefs.getString("device_messaging_old_token", null));
            }
        });
        // After login the server holds only the new token: the old one was removed and the new one
        // added.
        assertEquals(Arrays.asList(token), server.devTokens("nino"));

        // a failed removal of the old token reaches the caller, which keeps it for the next try
        String api = System.getProperty("ldms.api.url");
        // The API URL is pointed where the request cannot succeed, so onError must be called, and
        // the finally block puts the property back even if waiting fails.
        System.setProperty("ldms.api.url", "http://127.0.0.1:1/api/");
        // A one-element array lets the anonymous callback set a flag that the wait below can read.
        final boolean[] failed = {false};
        ClientAPI.getUserService().registerDeviceToken(main, "newer-token", token, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void result, Meta meta) {
            }

            @Override
            public void onError(ServiceException e) {
                failed[0] = true;
            }
        });
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return failed[0];
                }
            });
        } finally {
            System.setProperty("ldms.api.url", api);
        }
    }
}
