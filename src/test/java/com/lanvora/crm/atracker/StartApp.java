package com.lanvora.crm.atracker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (scripts/start.sh): the device part is played by Robolectric. Android creates
 * TrackerApplication from the manifest; this opens the manifest's launcher activity as the home screen
 * would (the phone has one call in its log), follows an activity it starts on top (the pre-config screen on a first run), and writes what
 * the screen holds to target/start/screen.txt and a picture of the window to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Launches the app as the home screen does and returns the activity on top. */
    public static Activity launch() {
        // Providers and permissions must be in place before the first activity is created.
        Device.prepare();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launcher);
        Intent next;
        // Follows started activities until none is left, looking at the activity first and then at
        // the application.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null
                || (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component names no class to build, so the chain ends there.
            if (next.getComponent() == null) {
                break;
            }
            activity = start(next);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The class comes straight from the component, without resolving it through the
            // manifest.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs queued work so the activity has settled before it is returned.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads (network, loaders) work: up to 60 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds × 100 ms = at most 60 s.
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        // Checked once more after the last sleep, so a change made during that sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** What the screen holds: activity, fragment on top and toolbar title. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("activity: ").append(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            // Only the fragment in R.id.activity_content is reported.
            Fragment top = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.activity_content);
            text.append("\nfragment: ").append(top == null ? "-" : top.getClass().getSimpleName());
        }
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            text.append("\ntitle: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        } else {
            text.append("\ntitle: ").append(activity.getTitle());
        }
        return text.toString();
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that is not yet laid out has size 0, which createBitmap rejects, so at least 1
        // × 1 is used.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        // The call is inserted before launch so the app reads it on its first query. launch calls
        // prepare again, but install then returns early and the call stays.
        Device.prepare();
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+1 555 010 0200");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        // One hour ago, 3,600,000 ms. Duration is in seconds, 95 here.
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 3600000);
        call.put(CallLog.Calls.DURATION, 95);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        Activity activity = launch();
        File dir = new File("target/start");
        // screenshot creates target/start, so it must run before screen.txt is written there.
        screenshot(activity, new File(dir, "screen.png"));
        String text = describe(activity) + "\npicture: target/start/screen.png";
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.println(text);
        }
        System.out.println(text);
    }
}
