/*
 * Base class for the profile tests. Each test starts from firstStartDone("en") and a freshly
 * set-up MainActivity, and every user-state listener is cleared after the test. The helpers reach
 * the profile page in the view pager, its actions list and info row, log in through the login
 * dialog, and build whichever activity a click started. They also poll until an activity finishes
 * or a given toast appears. controller keeps the latest MainActivity controller so subclasses can
 * move its lifecycle further.
 */
package com.ixleria.ldms.android.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Stores the first start's data (all languages), opens the main screen in English, logged out, and reaches the profile tab. */
public abstract class AccountTestBase extends ServerTestBase {
    MainActivity main;
    ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        firstStartDone("en");
        main = startMain(null);
    }

    /** Profile pages of earlier tests would hear later logins and logouts. */
    @After
    public void forgetListeners() {
        App.USER_STATE_LISTENERS.clear();
    }

    MainActivity startMain(Intent intent) {
        // Keeps the controller so a subclass can pause, recreate or destroy the same activity
        // later.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    View page() {
        return main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.PROFILE).getView();
    }

    ExpandableListView actions() {
        return (ExpandableListView) page().findViewById(R.id.actions_list);
    }

    /** The profile's info row: avatar, name, e-mail, interest. */
    View info() {
        // Group 0, child 0 of the actions list is built fresh from the adapter with a null
        // convertView.
        return actions().getExpandableListAdapter().getChildView(0, 0, false, null, actions());
    }

    void click(int group, int child) {
        ExpandableListView list = actions();
        // Passes a null view; only the flat position, converted from the packed group/child
        // position, selects the action.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Logs in through the profile page's LoginDialog. */
    void login(String name, String password) throws Exception {
        page().findViewById(R.id.login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.user_name, name);
        type(dialog, R.id.password, password);
        dialog.findViewById(R.id.login_submit).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Login counts as done once the profile page has an actions_list view again.
                return actions() != null;
            }
        });
    }

    <T extends Activity> T next(Class<T> type) {
        // Takes the next recorded intent, fails unless it targets the given class, and builds that
        // activity from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void finished(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    static void toast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the latest toast carries exactly this text; an earlier toast with
                // the same text already satisfies it.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
