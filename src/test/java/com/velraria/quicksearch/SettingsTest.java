/*
 * Checks the settings screen, AppPicker and the home-screen widget. Launchable apps are faked
 * through the shadow package manager, and a drag is played as raw touch events. The settings round
 * trip runs from the panel's Settings item through changed options, a new item with a picked app,
 * a deletion and a reorder. It ends with the panel shown again and the stored preferences.
 */
package com.velraria.quicksearch;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import static com.velraria.quicksearch.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the app picker and the widget. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Registers a package labelled with the given text and a .Main activity that answers MAIN with
     * LAUNCHER, so queries for launchable apps find it.
     */
    private static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Plays a drag on the grid: DOWN at the centre of from, then MOVE and UP at the centre of to.
     * The points are in the grid's own coordinates, because getLeft and the other edges are
     * relative to the parent.
     */
    private static void drag(View grid, View from, View to) {
        float[][] points = {
                {(from.getLeft() + from.getRight()) / 2f, (from.getTop() + from.getBottom()) / 2f},
                {(to.getLeft() + to.getRight()) / 2f, (to.getTop() + to.getBottom()) / 2f}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float[] p = points[i == 0 ? 0 : 1];
            grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], p[0], p[1], 0));
        }
    }

    @Test
    public void settingsChangesShowOnThePanelWhenItIsRecreated() {
        seed();
        installApp("com.example.wiki", "Wiki");
        ActivityController<MainActivity> panel = open(new Intent());
        child(panel.get(), R.id.search_items, "Settings").performClick();
        ShadowActivity.IntentForResult opened = shadowOf(panel.get()).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), opened.intent.getComponent().getClassName());
        // The panel starts Settings for result with request code 10. The test builds Settings from
        // that intent and later feeds the result back by hand.
        assertEquals(10, opened.requestCode);

        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, opened.intent).setup();
        Settings settings = controller.get();
        assertFalse(((CheckBox) settings.findViewById(R.id.opt_auto_open_url)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.opt_save_recent)).isChecked());
        assertEquals("7", ((EditText) settings.findViewById(R.id.opt_show_icons)).getText().toString());
        assertEquals("#607D8B", ((EditText) settings.findViewById(R.id.opt_panel_color)).getText().toString());
        // Each click flips one box from the default checked above, and the preference checks at
        // the end expect the flipped values.
        for (int id : new int[] {R.id.opt_auto_open_url, R.id.opt_save_recent, R.id.opt_auto_paste, R.id.opt_suggest}) {
            settings.findViewById(id).performClick();
        }
        ((EditText) settings.findViewById(R.id.opt_show_icons)).setText("3");
        ((EditText) settings.findViewById(R.id.opt_panel_color)).setText("#00FF00");

        ((EditText) settings.findViewById(R.id.new_item_name)).setText("维基");
        ((EditText) settings.findViewById(R.id.new_item_url)).setText("https://zh.wikipedia.org/wiki/%s");
        // The new item's app comes from AppPicker. Its result is delivered by hand with the two
        // extras AppPicker sets.
        settings.findViewById(R.id.new_item_app).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AppPicker.class.getName(), picker.getComponent().getClassName());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("package_name", "com.example.wiki").putExtra("app_name", "Wiki"));
        settings.findViewById(R.id.new_item_add).performClick();

        // Tapping an item asks for confirmation; the positive button removes it, and the idle lets
        // the list update. The new item is listed under the picked app's label, while its package
        // is stored under the typed name plus _pkg.
        child(settings, R.id.settings_items, "必应").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("百度", "知乎", "淘宝", "Wiki"), texts(settings, R.id.settings_items));
        // Dropping the third item on the first moves it to the front and shifts the others down by
        // one.
        drag(settings.findViewById(R.id.settings_items), child(settings, R.id.settings_items, "淘宝"),
                child(settings, R.id.settings_items, "百度"));
        assertEquals(Arrays.asList("淘宝", "百度", "知乎", "Wiki"), texts(settings, R.id.settings_items));
        // Settings is finished and destroyed before the panel gets its result.
        settings.finish();
        controller.pause().stop().destroy();

        // After the result and an idle, the panel shows the new order with the Settings entry
        // last, and 3 columns from the show-icons field. The placeholder background takes the
        // typed #00FF00 as 0xFF00FF00, the same colour with full alpha.
        shadowOf(panel.get()).receiveResult(opened.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = panel.get();
        assertEquals(Arrays.asList("淘宝", "百度", "知乎", "Wiki", "Settings"), texts(recreated, R.id.search_items));
        assertEquals(3, ((GridLayout) recreated.findViewById(R.id.search_items)).getColumnCount());
        GradientDrawable placeholder = (GradientDrawable) child(recreated, R.id.search_items, "Settings").getBackground();
        assertEquals(0xFF00FF00, placeholder.getColor().getDefaultColor());
        // Each fallback here is the opposite of the expected value, so a key that was never
        // written fails the check.
        assertTrue(prefs().getBoolean("auto_open_url", false));
        assertFalse(prefs().getBoolean("is_save_recent", true));
        assertTrue(prefs().getBoolean("auto_paste", false));
        assertTrue(prefs().getBoolean("31416", false)); // seed() had turned suggestions off
        assertEquals("com.example.wiki", prefs().getString("维基_pkg", null));
    }

    @Test
    public void appPickerListsLaunchableAppsFiltersThemAndReturnsTheChoice() throws Exception {
        installApp("com.example.maps", "Maps");
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        AppPicker picker = Robolectric.buildActivity(AppPicker.class).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.app_list);
        EditText filter = (EditText) picker.findViewById(R.id.app_filter);

        int all = list.getAdapter().getItemCount();
        // performFiltering is protected, so reflection reaches it. It computes the matches without
        // the publishing step.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(((PackageListAdapter) list.getAdapter()).getFilter(), "Ma");
        assertEquals(all, list.getAdapter().getItemCount()); // the shown list changes on the UI thread only

        // Typing runs the filter asynchronously, hence the waits. "Ma" matches two labels and
        // "maps" matches none, so matching is on labels and case-sensitive; "Map" leaves only
        // Maps.
        filter.setText("Ma");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        filter.setText("maps");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        filter.setText("Map");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView only creates view holders during layout, so it is measured and laid out
        // by hand before row 0 can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("com.example.maps", shadowOf(picker).getResultIntent().getStringExtra("package_name"));
        assertEquals("Maps", shadowOf(picker).getResultIntent().getStringExtra("app_name"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void everyWidgetInstanceOpensThePanel() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int[] ids = widgets.createWidgets(SearchWidgetSimple.class, R.layout.search_widget_simple, 2);
        // The update broadcast is limited to the app's package and carries both ids. The idle
        // delivers it, after which every instance's view must start MainActivity when clicked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            widgets.getViewFor(id).findViewById(R.id.search_simple_layout).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
