/*
 * Helpers shared by the Robolectric tests. They reach the app's preferences through
 * PreferencesFactory, seed the first-run searches, open MainActivity with a launcher intent, and
 * read or find the text children of a layout. They also wait on the main looper for asynchronous
 * work and write blank JPEG files for the tests to use as pictures. Tests call seed() before
 * open() when the panel must start from the seeded searches.
 */
package com.velraria.quicksearch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the app's prefs, the panel as a launcher opens it, waiting, pictures. */
final class Phone {

    static SharedPreferences prefs() {
        return new PreferencesFactory().getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Seeds the defaults as a first run would; suggestions are off unless a test turns them on. */
    static void seed() {
        new DefaultSearchSeeder().seedDefaultSearches(RuntimeEnvironment.getApplication(), prefs());
        // Runs after seeding, so it overwrites whatever the seeder stored under this key; commit()
        // writes at once, so a panel opened next sees it.
        prefs().edit().putBoolean("31416", false).commit();
    }

    static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity open() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    static List<String> texts(Activity activity, int layoutId) {
        ViewGroup group = (ViewGroup) activity.findViewById(layoutId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static View child(Activity activity, int layoutId, String text) {
        ViewGroup group = (ViewGroup) activity.findViewById(layoutId);
        // Takes the first child with that text. When no child matches, indexOf gives -1 and
        // getChildAt returns null, so a following performClick throws a NullPointerException.
        return group.getChildAt(texts(activity, layoutId).indexOf(text));
    }

    /**
     * Polls at most 500 times, about five seconds in all. Each round runs the queued main-looper
     * tasks and then sleeps 10 ms so other threads can post theirs. The final assert turns a
     * timeout into a test failure.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static File writeJpeg(File file, int width, int height) throws Exception {
        // Missing parent folders are created first. The picture is a blank RGB image of the given
        // size.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
