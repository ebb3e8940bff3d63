/*
 * Starts the app the way a home screen does and prints its screen, for running by hand. It lists
 * the app's own MAIN/LAUNCHER entries, then builds MainActivity from that same intent made
 * explicit. It advances the looper until the items grid is filled, then walks the visible view
 * tree from parent_view.
 */
package com.velraria.quicksearch;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (the test run leaves it out): Robolectric plays the phone, MyApplication
 * starts, and the launcher's intent opens MainActivity. Prints what the panel then shows.
 * Run: mvn -q test -Dtest=StartPanel
 */
@RunWith(RobolectricTestRunner.class)
public class StartPanel {

    @Test
    public void start() {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher entries:");
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            System.out.println("  " + entry.activityInfo.name);
        }
        // Naming the class makes the intent explicit while keeping the action and category a
        // launcher sends.
        launcher.setClassName(launcher.getPackage(), MainActivity.class.getName());
        MainActivity panel = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Advances the main looper clock in 10 ms steps until the grid has at least one child.
        while (((ViewGroup) panel.findViewById(R.id.search_items)).getChildCount() == 0) {
            shadowOf(panel.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); // first run: seeding
        }
        print(panel.findViewById(R.id.parent_view), "");
    }

    /**
     * Depth-first: an invisible view is skipped together with all its children. Each line shows
     * the class, the id's entry name when one is set, and for text views the text and any hint.
     * Lines are indented two spaces per level.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = "";
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            text = " \"" + t.getText() + "\"" + (t.getHint() == null ? "" : " hint \"" + t.getHint() + "\"");
        }
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
