/*
 * Runs the app end to end outside a device and records each screen it reaches. main starts the API
 * server, puts its base URL into the ldms.api.url system property and runs Host with JUnit in the
 * same JVM, then stops the server and exits with the result. Host drives Robolectric: it builds an
 * activity, uses next to poll for the activity that one starts, builds that activity too, and uses
 * show to save each screen and walk its view tree. Each step relies on the main looper being idled
 * by hand, because nothing else advances it under Robolectric.
 */
package com.ixleria.ldms.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.AppActivity;
import com.ixleria.ldms.stubserver.ApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part for the app under Robolectric. It starts the replacement API
 * server, launches AppActivity as the launcher does, grants the permissions InitActivity asks
 * for, presses the language button named by -Dlang (en by default) and follows the activities
 * the app starts to MainActivity's Home tab. Each screen reached is written as a PNG under
 * target/screens/ and its texts are printed.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        // The first argument is parsed as the port; with no argument 0 is passed instead, and a
        // non-numeric argument throws NumberFormatException before any server exists.
        ApiServer server = ApiServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.setProperty("ldms.api.url", server.baseUrl());
        System.out.println("API replacement server: " + server.baseUrl());
        // runClasses blocks until Host has finished, so the server is still up for every request
        // the app makes during the test.
        Result result = JUnitCore.runClasses(Host.class);
        server.stop();
        if (!result.wasSuccessful()) {
            // Only the first failure's trace is printed, even when several tests fail.
            System.out.println(result.getFailures().get(0).getTrace());
        }
        // The exit status is 0 on success and 1 otherwise, so a calling script can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: what Android and a user do. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        @Test
        public void start() throws Exception {
            // setup() takes the activity through create, start and resume, which is when it fires
            // the intent that next(app) waits for.
            Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
            Activity init = Robolectric.buildActivity(next(app)).setup().get();

            // This is the most recent request InitActivity made; if it asked for nothing, request
            // is null and the next line throws.
            ShadowActivity.PermissionsRequest request = shadowOf(init).getLastRequestedPermission();
            int[] granted = new int[request.requestedPermissions.length];
            // Permissions are granted in the shadow application before the callback runs, so later
            // permission checks agree with the result handed to the activity.
            shadowOf(init.getApplication()).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED per requested permission, so both arrays have the same
            // length, as onRequestPermissionsResult expects.
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Calling the callback directly stands in for the system's reply to the request
            // dialog.
            init.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            show(init);

            // Any value other than ka or ru falls back to English; for example -Dlang=de presses
            // select_language_en.
            String lang = System.getProperty("lang", "en");
            init.findViewById(lang.equals("ka") ? R.id.select_language_ka
                    : lang.equals("ru") ? R.id.select_language_ru : R.id.select_language_en).performClick();
            Activity main = Robolectric.buildActivity(next(init)).setup().get();
            // 100 rounds of idling with a 20 ms sleep give background work about two seconds to
            // post its results before the screenshot.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            show(main);
        }

        /** Waits for the activity the given one starts. */
        private static Class<? extends Activity> next(Activity activity) throws Exception {
            // At most 750 polls of 20 ms each, about 15 seconds plus idle time, before giving up.
            for (int i = 0; i < 750; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                // getNextStartedActivity consumes the intent, so an intent with no component is
                // dropped and polling goes on.
                if (intent != null && intent.getComponent() != null) {
                    // asSubclass throws ClassCastException if the named class is not an Activity.
                    return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                }
                Thread.sleep(20);
            }
            throw new IllegalStateException(activity.getClass().getSimpleName() + " started nothing");
        }

        /** Writes the activity's screen as a PNG and prints the texts it shows. */
        private static void show(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            // The decor view must already have a size, because createBitmap throws
            // IllegalArgumentException for a width or height of zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named after the activity class, so showing the same class twice
            // overwrites the earlier PNG.
            File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
            // The path is relative to the working directory; mkdirs creates target/screens the
            // first time.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
            printTexts(root);
        }

        private static void printTexts(View view) {
            // A view that is not visible is skipped along with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons are TextViews, so their labels print too; views with empty text print
            // nothing.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                // Children are visited depth first in index order, so texts print in layout order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
