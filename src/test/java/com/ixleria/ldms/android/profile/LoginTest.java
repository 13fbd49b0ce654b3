/*
 * Drives the login dialog from the main screen against the test server: a wrong then a right
 * password, the forgotten-password dialog, and the silent login at the next start. All tests share
 * the static App.USER and App.SESSION_ID and the default shared preferences. restart() clears only
 * the statics and reruns App.onCreate, so whatever is stored in the preferences decides what the
 * next start does.
 */
package com.ixleria.ldms.android.profile;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in (from the home link, and silently at the next start) and resetting a forgotten password. */
public class LoginTest extends AccountTestBase {

    /**
     * Clicking the username view opens the login dialog, and Robolectric's latest dialog is taken
     * to be that dialog, so no other dialog may open between the click and the return.
     */
    private Dialog openFromHome() {
        main.findViewById(R.id.username_view).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeLinkLogsInAfterWrongPasswordAndRestartsMain() throws Exception {
        Dialog dialog = openFromHome();
        type(dialog, R.id.user_name, "nino");
        type(dialog, R.id.password, "wrong");
        dialog.findViewById(R.id.login_submit).performClick();
        // A refused password must leave the same dialog showing, so the second attempt below
        // retypes only the password into the same fields.
        toast(main.getString(R.string.username_or_password_is_incorrect));
        assertTrue(dialog.isShowing());
        type(dialog, R.id.password, "nino123");
        dialog.findViewById(R.id.login_submit).performClick();
        finished(main);
        assertEquals("Nino Beridze", App.USER.getFullName());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The accepted password ends up in the default preferences, which is the value the
        // silent-login test later overwrites to force a refusal.
        assertEquals("nino123", PreferenceManager.getDefaultSharedPreferences(main).getString("password", null));
    }

    @Test
    public void passwordResetFindsKnownMailOnly() throws Exception {
        EditText password = (EditText) openFromHome().findViewById(R.id.password);
        // The reset dialog opens on a touch, not a click: an ACTION_UP at x equal to the field's
        // width and y of 1 lands on the field's right edge.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, password.getWidth(), 1, 0));
        Dialog reset = ShadowDialog.getLatestDialog();
        type(reset, R.id.mail, "nobody@example.org");
        reset.findViewById(R.id.reset_password).performClick();
        toast(main.getString(R.string.email_address_not_found));
        assertTrue(reset.isShowing());
        type(reset, R.id.mail, "nino@example.org");
        reset.findViewById(R.id.reset_password).performClick();
        toast(main.getString(R.string.password_reset_request_was_sent_to_mail));
        assertFalse(reset.isShowing());
    }

    @Test
    public void nextStartLogsInSilentlyAndARefusedLoginLogsOut() throws Exception {
        login("giorgi", "giorgi123");
        restart();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.SESSION_ID != null;
            }
        });
        assertEquals("giorgi", App.USER.getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A changed stored password makes the silent login at the next start fail, and the test
        // expects that refusal to clear App.USER and the stored username.
        prefs.edit().putString("password", "changed").commit();
        restart();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.USER == null;
            }
        });
        assertNull(prefs.getString("username", null));
    }

    /** A new process: only what is stored survives. */
    private static void restart() {
        // The statics are cleared and onCreate runs again on the same App instance, while
        // preferences stay untouched, as they would on disk.
        App.USER = null;
        App.SESSION_ID = null;
        App.getSelf().onCreate();
    }
}
