package com.galridex.reader.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import readerapi.ReaderApiServer;

/**
 * The start program: it plays the host's part and no more. It starts the replacement backend, points
 * the app's API root at it, launches the app's launcher activity (from the manifest) and lets the app
 * route itself: it runs the main looper until the app's background work is done, follows every screen
 * the app starts, prints each screen's class and visible text (and any dialog or toast) and saves a
 * PNG of it under target/start/. Then it launches the app again, as a user tapping the icon a second
 * time (-Dstart.launches=N, default 2: the first run, then a later start).
 *
 * It is a program, not a test: main() hands one run of the nested Launch class to JUnit's
 * RobolectricTestRunner, which is what builds Robolectric's Android sandbox; the test command does not
 * pick it up (surefire looks for *Test classes and skips nested ones).
 */
public class StartApp {

    public static void main(String[] args) {
        // As the test command's surefire argLine sets it.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        private int mScreen = 0;

        @Test
        public void launch() throws Exception {
            ReaderApiServer server = ReaderApiServer.start();
            System.setProperty("readerapi.root", server.root());
            System.out.println("Replacement backend at " + server.root());
            try {
                Application app = RuntimeEnvironment.getApplication();
                int launches = Integer.parseInt(System.getProperty("start.launches", "2"));
                for (int i = 1; i <= launches; i++) {
                    System.out.println("\n=== Launch " + i + " from the launcher");
                    Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                    while (next != null && mScreen < 12 * launches) {
                        next = show(next);
                    }
                }
            } finally {
                System.clearProperty("readerapi.root");
                server.stop();
            }
        }

        /** Opens the screen an intent names, lets it settle, prints and draws it; answers the next screen it started. */
        @SuppressWarnings("unchecked")
        private Intent show(Intent intent) throws Exception {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            Intent next = settle();
            mScreen++;
            System.out.println("\n--- Screen " + mScreen + ": " + screen.getName() + (activity.isFinishing() ? " (finished itself)" : ""));
            System.out.println("title: " + activity.getTitle());
            StringBuilder text = new StringBuilder();
            collectText(activity.getWindow().getDecorView(), text);
            System.out.print(text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                StringBuilder dialogText = new StringBuilder();
                collectText(dialog.getWindow().getDecorView(), dialogText);
                System.out.print("dialog:\n" + dialogText);
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("picture: " + draw(activity.getWindow().getDecorView(), mScreen + "-" + screen.getSimpleName()));
            if (next == null) {
                System.out.println("(the app waits here for the user)");
            }
            return next;
        }

        /** Runs the main looper while the app's background work goes on (5 s); answers the screen it started, if any. */
        private Intent settle() throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return next;
                }
                Thread.sleep(50);
            }
            return null;
        }

        private static void collectText(View view, StringBuilder out) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
                out.append("  ").append(((TextView) view).getText().toString().trim().replace('\n', ' ')).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectText(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }

        private static String draw(View root, String name) throws Exception {
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                int width = root.getResources().getDisplayMetrics().widthPixels;
                int height = root.getResources().getDisplayMetrics().heightPixels;
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, width, height);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start/" + name + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getPath();
        }
    }
}
