package com.ixleria.ldms.android;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.ixleria.ldms.android.activity.AppActivity;
import com.ixleria.ldms.android.activity.InitActivity;
import com.ixleria.ldms.android.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: AppActivity routes to InitActivity or MainActivity. */
public class StartTest extends ServerTestBase {

    @Test
    public void withoutLanguageStartsInitActivityWithLanguageButtons() {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());

        InitActivity init = Robolectric.buildActivity(InitActivity.class, next).setup().get();
        for (int id : new int[] {R.id.select_language_ka, R.id.select_language_en, R.id.select_language_ru}) {
            assertNotNull(((Button) init.findViewById(id)).getText());
        }
    }

    @Test
    public void withStoredLanguageStartsMainActivity() {
        App.getSelf().setPermissionsGranted(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("locale_key", "en").commit();
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
