/*
 * Gives tests three tools: pump, which advances Robolectric's main looper while real background
 * threads answer over the network; texts, which reads the visible non-blank text of a view tree;
 * and savePng, which renders an activity's window to a file. Tests call pump after an action and
 * then read the screen with texts.
 */
package com.evlelor.weather.live.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper while real network threads answer, read and save a screen. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper (and its clock) in small steps until done says so or the time is up. */
    public static boolean pump(long maxMillis, BooleanSupplier done) {
        // The deadline is wall-clock time, because the answers come from real threads that the
        // looper's clock does not drive.
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // Advancing the looper's clock by 100 ms also runs delayed posts such as timeouts, so
            // ten real seconds of pumping can move the clock far more than ten seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            try {
                // The short real sleep gives network threads time to post their results before the
                // next idle step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // With no condition, running out the time counts as success, so pump(500, null) simply
        // lets the app run for half a second.
        return done == null;
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden parent hides its whole subtree, so returning here skips all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and the others are trimmed, so "  72 " is listed as "72".
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File savePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A view that is not laid out has width or height 0, and createBitmap needs at least 1 ×
        // 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        // Creates missing folders such as target/; a bare file name has no parent folder, and
        // getParentFile then returns null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
