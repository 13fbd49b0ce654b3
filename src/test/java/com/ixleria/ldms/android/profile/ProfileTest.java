/*
 * Exercises the profile tab once a user is logged in: the user's details and four action groups,
 * then logout, bought services, buying, thematic subscription, profile editing and settings. Each
 * test logs in through the AccountTestBase helpers and picks an action with click(group, child) on
 * the expandable action list. The action then opens a dialog or starts an activity, which the test
 * builds itself or reads from shadowOf(main). Several tests check the outcome on the test server
 * over plain HttpURLConnection, not only in the UI.
 */
package com.ixleria.ldms.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.BoughtServicesActivity;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.SettingsActivity;
import com.ixleria.ldms.android.activity.ThemesPickerActivity;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.model.user.BoughtService;
import com.ixleria.ldms.android.fragment.profile.ProfileFragmentLoggedIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logged-in profile tab and its actions, logging in there. */
public class ProfileTest extends AccountTestBase {

    @Test
    public void loggedInPageShowsUserAndActionGroups() throws Exception {
        // Before any login the page offers registration; pausing and resuming first checks that a
        // login made while the screen was away is still reflected afterwards.
        assertTrue(page().findViewById(R.id.register).isShown());
        // the page follows a login made after the screen was left and shown again
        controller.pause().resume();
        login("nino", "nino123");
        assertEquals("Nino Beridze", text(info(), R.id.name_view));
        assertEquals("nino@example.org", text(info(), R.id.extra_info_view));
        assertEquals("Lawyer", text(info(), R.id.interest_view));
        assertEquals(server.baseUrl() + "img/avatar/female", ((NetworkImageView) info().findViewById(R.id.avatar_view)).getImageURL());
        // Four groups are expected; the settings test later reads group index 3 as the
        // configuration group.
        assertEquals(4, actions().getExpandableListAdapter().getGroupCount());

        // the page's child goes with the page when the pager removes it
        main.getFragmentManager().beginTransaction().remove(main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.PROFILE)).commitNow();
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            assertFalse(fragment instanceof ProfileFragmentLoggedIn);
        }
    }

    @Test
    public void logoutAsksThenRestartsLoggedOutAndEndsSession() throws Exception {
        login("giorgi", "giorgi123");
        // The session id and the payments link are kept before logout, so the server can be asked
        // afterwards whether that session still works.
        String session = App.SESSION_ID;
        URL payments = new URL(App.USER.getPayments().getHref());
        click(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished(main);
        assertNull(App.USER);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        HttpURLConnection c = (HttpURLConnection) payments.openConnection();
        c.setRequestProperty("Cookie", "SESSldms=" + session);
        // Reusing the old session cookie against the payments link must be refused with 403, which
        // shows the server ended the session as well as the client.
        assertEquals(403, c.getResponseCode());
    }

    @Test
    public void boughtServicesListOpensDocument() throws Exception {
        login("giorgi", "giorgi123");
        click(2, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        final BoughtServicesActivity bought = next(BoughtServicesActivity.class);
        ListView list = (ListView) bought.findViewById(R.id.services_list);
        // The single bought service of this user gets the same title colour as the status '0' row
        // in the next test.
        assertEquals(0xffb40404, colour(list, 0));
        // Clicking a row loads data in the background, so the test waits until the dialog with the
        // go button appears before pressing it.
        list.performItemClick(null, 0, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.go) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(bought).peekNextStartedActivity();
                return intent != null && intent.getComponent().getClassName().equals(DocumentActivity.class.getName());
            }
        });
    }

    @Test
    public void boughtServicesTellActiveFromExpiredAndShowEmptyView() {
        // Status '1' and status '0' rows must get different title colours, and an empty list must
        // show the empty view with its message.
        ListView list = (ListView) bought("[{type:MONTH,status:'1'},{type:YEAR,status:'0'}]").findViewById(R.id.services_list);
        assertEquals(0xff088a08, colour(list, 0));
        assertEquals(0xffb40404, colour(list, 1));
        BoughtServicesActivity none = bought("[]");
        assertEquals(none.getString(R.string.no_bought_services), text(none.getWindow().getDecorView(), R.id.empty_list_text_view));
        assertTrue(((ListView) none.findViewById(R.id.services_list)).getEmptyView().isShown());
    }

    /**
     * Builds the screen straight from an intent whose "services" extra is an ArrayList of services
     * parsed from the given JSON, so no login or server call is needed.
     */
    private BoughtServicesActivity bought(String services) {
        Intent intent = new Intent(main, BoughtServicesActivity.class).putExtra("services",
                new ArrayList<>(Arrays.asList(new Gson().fromJson(services, BoughtService[].class))));
        return Robolectric.buildActivity(BoughtServicesActivity.class, intent).setup().get();
    }

    private static int colour(ListView list, int row) {
        Spanned title = (Spanned) ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title_view)).getText();
        // Reads the first ForegroundColorSpan on the row's title text, so the title must be a
        // Spanned that carries at least one such span.
        return title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void buyListsServiceTypesButOneDocAndOpensBuyPage() throws Exception {
        login("nino", "nino123");
        click(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        assertEquals(Arrays.asList("One month", "One year"), Arrays.asList(options.getAdapter().getItem(0), options.getAdapter().getItem(1)));
        // Only two service types are offered; the test name says a single-document option is left
        // out of this dialog.
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The browser intent is started from work posted to the main looper, so the looper is
        // drained before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Choosing row 0 (One month) for user 1 gives service_type=MONTH in the buy URL, and the
        // server must answer that page with 200.
        assertEquals(server.siteUrl() + "/document/buy?user_id=1&service_type=MONTH", browser.getDataString());
        assertEquals(200, ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode());
    }

    @Test
    public void thematicSubscriptionTicksUserLabelsAndSaves() throws Exception {
        login("nino", "nino123");
        click(2, 2);
        ThemesPickerActivity themes = next(ThemesPickerActivity.class);
        ListView list = (ListView) themes.findViewById(R.id.themes_list);
        // The user's current labels arrive ticked: theme 0 on, theme 1 off.
        assertTrue(((ThemesPickerActivity.Theme) list.getAdapter().getItem(0)).checked);
        assertFalse(((ThemesPickerActivity.Theme) list.getAdapter().getItem(1)).checked);
        list.getAdapter().getView(1, null, list).findViewById(R.id.theme_picker).performClick();
        // After theme 1 is ticked and saved, the user's labels must become tax and property in
        // that order.
        themes.onThemesSaveClick(null);
        toast(themes.getString(R.string.thematic_subscription_success));
        assertEquals(Arrays.asList("tax", "property"), App.USER.getSubscribedLabels());
    }

    @Test
    public void editProfileIsPrefilledChecksCurrentPasswordAndShowsChanges() throws Exception {
        login("giorgi", "giorgi123");
        click(1, 0);
        UserFormActivity form = next(UserFormActivity.class);
        View root = form.getWindow().getDecorView();
        // The three fields are joined with spaces so a single assertion checks that all three are
        // prefilled.
        assertEquals("Giorgi Kapanadze giorgi giorgi@example.org", text(root, R.id.user_form_name_surname) + " "
                + text(root, R.id.user_form_username) + " " + text(root, R.id.user_form_email));
        ((EditText) form.findViewById(R.id.user_form_name_surname)).setText("Giorgi K.");
        ((EditText) form.findViewById(R.id.user_form_password)).setText("giorgi123");
        ((EditText) form.findViewById(R.id.user_form_password_confirm)).setText("giorgi123");
        EditText current = (EditText) form.findViewById(R.id.user_form_current_password);
        current.setText("wrong");
        form.findViewById(R.id.user_form_button).performClick();
        // A wrong current password is shown as an error on that field and keeps the form open;
        // only the right one lets it finish.
        assertEquals(form.getString(R.string.wrong_password), current.getError().toString());
        current.setText("giorgi123");
        form.findViewById(R.id.user_form_button).performClick();
        finished(form);
        // The profile page shows the new name only after it is paused and resumed, which the test
        // relies on.
        controller.pause().resume();
        assertEquals("Giorgi K.", text(info(), R.id.name_view));
    }

    @Test
    public void editProfileKeepsAPickedAvatarOnTurningAndAnEmptyGalleryAnswerChangesNothing() throws Exception {
        login("giorgi", "giorgi123");
        click(1, 0);
        ActivityController<UserFormActivity> form = Robolectric.buildActivity(UserFormActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        form.get().findViewById(R.id.female_image).performClick();
        // Recreating the activity models a screen turn; the female choice must survive it, with
        // its background set and the male one cleared.
        form.recreate();
        assertNull(form.get().findViewById(R.id.male_image).getBackground());
        assertNotNull(form.get().findViewById(R.id.female_image).getBackground());

        // a gallery answer that the media provider gives no cursor for
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Request code 2 with a content URI that no cursor exists for must leave the chosen avatar
        // as it was.
        shadowOf(form.get()).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(form.get().findViewById(R.id.female_image).getBackground());
    }

    @Test
    public void settingsStoreLanguageAndMobileDataAndRestartInLanguage() throws Exception {
        login("nino", "nino123");
        click(3, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = settingsController.get();
        ((ListPreference) settings.findPreference("mobile_internet_preference_key")).setValue("0");
        // Setting the list preference must change what App reports at once, without leaving the
        // screen.
        assertFalse(App.isMobileInternetEnabled());
        ((ListPreference) settings.findPreference("locale_key")).setValue("ru");
        assertEquals("ru", App.getAppLang());
        // Changing the language recreates the settings screen, so the controller is asked again
        // for the new instance before its title is read.
        shadowOf(Looper.getMainLooper()).idle(); // the screen recreates itself in the new language
        settings = settingsController.get();
        assertEquals("Язык", settings.findPreference("locale_key").getTitle().toString());
        settings.onBackPressed();
        // Handing the settings result back to main must finish main; the restarted main then shows
        // the profile texts in the new language.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
        main = startMain(shadowOf(main).getNextStartedActivity());
        assertEquals("Юрист", text(info(), R.id.interest_view));
        assertEquals("Конфигурация", text(actions().getExpandableListAdapter().getGroupView(3, false, null, actions()), R.id.group_name));
    }
}
