/*
 * Runs the app in its host here, Robolectric, the way a phone would: the stand-in server, the
 * launcher activity from the manifest, the activities it starts, and the main looper turned until
 * the server's answers have arrived. The README's start and the tests both use it.
 */
package com.brivaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivaro.app.ApiClient;
import com.brivaro.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {}

    /** Starts the stand-in server and points the app at it. */
    public static StubServer server() throws IOException {
        StubServer s = new StubServer().start();
        System.setProperty(ApiClient.SERVER_PROPERTY, s.url());
        return s;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, created, started and resumed as the launcher would. */
    public static Activity launch() {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(i);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent i) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity most recently started by the app, opened; null when none was started. */
    public static Activity follow() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : open(i);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds (answers arrive from other threads). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the snackbar showing in the activity, or null. */
    public static String snackbar(Activity a) {
        View v = a.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity a, File out) throws IOException {
        View root = a.getWindow().getDecorView();
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        return out;
    }
}
