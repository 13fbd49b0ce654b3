/*
 * Opens the registration form from the logged-out profile page before each test, then fills it
 * through fill() and reads errors from its fields. The tests cover the form's own checks, errors
 * the server returns, and a successful registration with a camera picture that leaves the new user
 * logged in.
 */
package com.ixleria.ldms.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.UserFormActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Registering from the logged-out profile page, and the form's own checks. */
public class RegisterTest extends AccountTestBase {
    /**
     * Set afresh by openForm before every test.
     */
    private UserFormActivity form;

    @Before
    public void openForm() {
        page().findViewById(R.id.register).performClick();
        form = next(UserFormActivity.class);
    }

    private EditText field(int id) {
        return (EditText) form.findViewById(id);
    }

    private String error(int id) {
        // A field without an error gives null here, so assertNull can check that a field passed.
        return field(id).getError() == null ? null : field(id).getError().toString();
    }

    /**
     * Fills the five fields in a fixed order and submits at once, so every call is a full
     * submission.
     */
    private void fill(String mail, String name, String fullName, String password, String confirm) {
        field(R.id.user_form_email).setText(mail);
        field(R.id.user_form_username).setText(name);
        field(R.id.user_form_name_surname).setText(fullName);
        field(R.id.user_form_password).setText(password);
        field(R.id.user_form_password_confirm).setText(confirm);
        form.findViewById(R.id.user_form_button).performClick();
    }

    @Test
    public void formChecksRequiredFieldsMailAndPasswords() {
        // All five empty fields must each show the required-field error.
        fill("", "", "", "", "");
        String required = form.getString(R.string.field_required);
        for (int id : new int[] {R.id.user_form_email, R.id.user_form_username, R.id.user_form_name_surname,
                R.id.user_form_password, R.id.user_form_password_confirm}) {
            assertEquals(required, error(id));
        }
        // "ana@example" has no dot after the @ and is rejected as a mail address, while the
        // username passes; "secret" against "secreT" shows that the password comparison is
        // case-sensitive.
        fill("ana@example", "ana", "Ana Lomidze", "secret", "secreT");
        assertEquals(form.getString(R.string.invalid_email), error(R.id.user_form_email));
        assertNull(error(R.id.user_form_username));
        assertEquals(form.getString(R.string.passwords_mismatch), error(R.id.user_form_password_confirm));
        assertNull(App.USER);
    }

    @Test
    public void serverFormErrorsAreJoinedInOneToast() throws Exception {
        // A user named nino already exists on the test server, so the server rejects the form, and
        // its two messages arrive joined by a newline in one toast.
        form.findViewById(R.id.female_image).performClick();
        fill("nino@example.org", "nino", "Nino", "secret", "secret");
        toast("Already taken\nAlready taken");
        assertNull(App.USER);
    }

    @Test
    public void registeringWithCameraPictureLogsTheNewUserIn() throws Exception {
        form.onContextItemSelected(new RoboMenuItem(R.string.from_camera));
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answer carries a 40×30 bitmap in the "data" extra; clicking uploaded_image
        // afterwards picks that picture as the avatar.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        form.findViewById(R.id.uploaded_image).performClick();
        fill("ana@example.org", "ana", "Ana Lomidze", "secret", "secret");
        finished(form);
        assertEquals("ana", App.USER.getName());
        assertEquals("secret", App.password);
        // The stored avatar link must serve the uploaded picture as JPEG.
        HttpURLConnection avatar = (HttpURLConnection) new URL(App.USER.getAvatar().getValue()).openConnection();
        assertEquals("image/jpeg", avatar.getContentType());
    }
}
