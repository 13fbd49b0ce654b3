/*
 * Runs with Robolectric and no server, checking the rules the account screens rely on.
 * FormErrorsWrapper must list errors in a fixed form order whatever the JSON order, leave out
 * unknown keys, and survive Java serialization. App.onLogin, onUpdateProfile and onLogout must
 * keep the user, password and username entries in the default shared preferences in step with
 * App's static fields and notify the registered listeners. LocaleHelper must apply the locale
 * stored under locale_key.
 */
package com.ixleria.ldms.android.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.LocaleHelper;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.model.user.FormErrorsWrapper;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.listener.UserStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The rules the account screens rest on: server form errors, the stored login, the stored locale. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private User storedUser() {
        return new Gson().fromJson(prefs.getString("user", null), User.class);
    }

    @Test
    public void formErrorsAreListedInFormOrderWhateverTheJsonOrderAndSerialize() throws Exception {
        // Keys come in as pass, field_interest, mail, field_full_name, name and other. They come
        // out as name, full name, mail, interest, pass, and the unknown other adds no entry.
        assertEquals(Arrays.asList("n", "f", "m", "i", "p"), new Gson().fromJson("{errors:{pass:'p',field_interest:'i',"
                + "mail:'m',field_full_name:'f',name:'n',other:'o'}}", FormErrorsWrapper.class).getFormErrors().getErrorsList());
        FormErrorsWrapper errors = new Gson().fromJson("{errors:{mail:'m'}}", FormErrorsWrapper.class);
        // A single key yields a single entry, so absent fields add nothing to the list.
        assertEquals(Arrays.asList("m"), errors.getFormErrors().getErrorsList());
        // writeObject throws NotSerializableException if anything reachable from the wrapper is
        // not Serializable, so this line alone checks serialization.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(errors);
    }

    @Test
    public void loginUpdateAndLogoutKeepThePreferencesInStep() {
        final int[] notified = {0};
        // Clears the static listener map so the counter hears only this test's calls.
        App.USER_STATE_LISTENERS.clear();
        App.USER_STATE_LISTENERS.put("test", new UserStateListener() {
            @Override
            public void onUserStateChange() {
                notified[0]++;
            }
        });
        App.onLogin(new Gson().fromJson("{sessionId:'s1',user:{name:'ana',mail:'a@x.org'}}", LoginUser.class), "ana", "secret", context);
        assertEquals("s1", App.SESSION_ID);
        assertEquals("secret", prefs.getString("password", null));
        assertEquals("a@x.org", storedUser().getMail());

        ItemValue avatar = new Gson().fromJson("{key:'male'}", ItemValue.class);
        // An empty password is expected to leave the stored password as secret, while the mail and
        // avatar are replaced.
        App.onUpdateProfile("", "b@x.org", "Ana L", "student", avatar, context);
        assertEquals("secret", prefs.getString("password", null));
        assertEquals("b@x.org male", storedUser().getMail() + " " + storedUser().getAvatar().getKey());
        App.onUpdateProfile("newer", "b@x.org", "Ana L", "student", avatar, context);
        // A non-empty password replaces the stored one.
        assertEquals("newer", prefs.getString("password", null));

        App.onLogout(context);
        // Removed before the assertions, so a failing assertion cannot leave the listener in the
        // static map.
        App.USER_STATE_LISTENERS.remove("test");
        assertNull(App.USER);
        assertNull(App.SESSION_ID);
        assertFalse(prefs.contains("username") || prefs.contains("password") || prefs.contains("user"));
        // Exactly two notifications are expected across the login, the two profile updates and the
        // logout.
        assertEquals(2, notified[0]);
    }

    @Test
    public void storedLocaleIsAppliedToNewContexts() {
        // Before ru is stored, onAttach is expected to return the same context it was given.
        assertSame(context, LocaleHelper.onAttach(context));
        prefs.edit().putString("locale_key", "ru").commit();
        assertEquals("ru", LocaleHelper.getLocale(context));
        assertEquals("ru", App.getAppLang());
        // Once ru is stored, onAttach returns a context whose first configuration locale is ru;
        // setLocale on the next line overrides that with en.
        assertEquals("ru", LocaleHelper.onAttach(context).getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", LocaleHelper.setLocale(context, "en").getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
