/*
 * Drives MainActivity through Robolectric. Each test seeds preferences, opens the panel and checks
 * the intents it starts, the toasts it shows and what it writes back. search types text and clicks
 * the named item in the search grid. nextStarted pops the next activity started on the
 * application, or null when none is left.
 */
package com.velraria.quicksearch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static com.velraria.quicksearch.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The panel and text search. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    private static Intent nextStarted() {
        // Each call consumes one started intent, so tests read them in the order they were
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void search(MainActivity panel, String text, String item) {
        ((EditText) panel.findViewById(R.id.search_text)).setText(text);
        child(panel, R.id.search_items, item).performClick();
    }

    @Test
    public void firstRunSeedsDefaultsAndPanelTakesItsColour() {
        // Set before opening, because the panel reads the colour when it builds its grid.
        prefs().edit().putString("panel_color_string", "#FF0000").commit();
        MainActivity panel = open();
        waitFor(() -> texts(panel, R.id.search_items).size() > 0);

        assertFalse(prefs().getBoolean("is_first_run2", true));
        // The four seeded items in seed order, then the Settings cell that the panel adds last.
        assertEquals(Arrays.asList("百度", "必应", "知乎", "淘宝", "Settings"), texts(panel, R.id.search_items));
        GradientDrawable settings = (GradientDrawable) child(panel, R.id.search_items, "Settings").getBackground();
        // Settings is drawn as a placeholder, so its background carries the panel colour.
        assertEquals(0xFFFF0000, settings.getColor().getDefaultColor());

        panel.findViewById(R.id.parent_view).performClick();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void textSearchOpensTemplateOrSharesToThePackage() {
        seed();
        MainActivity panel = open();

        search(panel, "猫 狗", "知乎");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The text replaces %s in the template, percent-encoded with spaces as %20 rather than +,
        // and the intent is limited to the item's package.
        assertEquals("https://www.zhihu.com/search?q=%E7%8C%AB%20%E7%8B%97", view.getDataString());
        assertEquals("com.zhihu.android", view.getPackage());

        search(panel, "鞋", "淘宝");
        // An item with a package but no template shares the plain text to that package instead.
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("鞋", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.taobao.taobao", share.getPackage());
    }

    @Test
    public void whenNoAppTakesTheSearchAppCageIsTriedThenTheToast() {
        seed();
        // With activity checks on, starting an intent that nothing resolves throws. The item's
        // package is not installed here, so only the release activity registered below resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName appCage = new ComponentName("me.hisn.appcage", "me.hisn.appcage.Start");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(appCage);
        IntentFilter filter = new IntentFilter("me.hisn.appcage.release");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(appCage, filter);
        MainActivity panel = open();

        search(panel, "猫", "知乎");
        Intent cage = nextStarted();
        assertEquals("me.hisn.appcage.release", cage.getAction());
        assertEquals("com.zhihu.android", cage.getStringExtra("PACKAGE_NAME"));
        // The toast is delayed: there is none right after the fallback start, and it appears once
        // a second of main-looper time has passed.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(panel.getString(R.string.searchitem_useless_app_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedUrlOpensDirectlyWhenAutoOpenUrlIsOnAndTextUsesTheTemplate() {
        seed();
        prefs().edit().putBoolean("auto_open_url", true).commit();
        MainActivity panel = open();
        for (String url : new String[] {"www.example.com/a", "https://github.com/a/b", "m.example.cn/x.html"}) {
            search(panel, url, "知乎");
            Intent view = nextStarted();
            assertEquals(url.startsWith("http") ? url : "http://" + url, view.getDataString());
            assertNull(url, view.getPackage());
        }
        // Text that doesn't look like a URL, even with a dot or a slash, still goes through the
        // item's template.
        for (String text : new String[] {"hello world", "猫", "baidu.com/路径", "a.b"}) {
            search(panel, text, "知乎");
            assertEquals(text, "https://www.zhihu.com/search?q=" + Uri.encode(text), nextStarted().getDataString());
        }
    }

    @Test
    public void emptyInputToastsOrSearchesTheClipboard() {
        seed();
        MainActivity panel = open();
        // Empty input without auto_paste shows a toast and starts nothing.
        search(panel, "", "百度");
        assertEquals(panel.getString(R.string.main_empty_input_toast), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        prefs().edit().putBoolean("auto_paste", true).commit();
        ((ClipboardManager) panel.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "剪贴板"));
        MainActivity pasting = open();
        // With auto_paste on, the clipboard text present when the panel opens becomes the hint,
        // and an empty search uses it.
        assertEquals("剪贴板", ((EditText) pasting.findViewById(R.id.search_text)).getHint().toString());
        search(pasting, "", "百度");
        assertEquals("https://www.baidu.com/s?wd=" + Uri.encode("剪贴板"), nextStarted().getDataString());
    }

    @Test
    public void recentSearchesAreSavedShownAndCleared() {
        seed();
        ActivityController<MainActivity> first = open(new Intent());
        search(first.get(), "a", "百度");
        search(first.get(), "b", "必应");
        // By the time the panel has paused and stopped, recent searches are stored oldest first,
        // each followed by &&&.
        first.pause().stop();
        assertEquals("a&&&b&&&", prefs().getString("save_recent", null));

        MainActivity panel = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "b"), texts(panel, R.id.recent_search_layout));
        // Tapping a recent entry puts it in the input and takes it off the shown list.
        child(panel, R.id.recent_search_layout, "a").performClick();
        assertEquals("a", ((EditText) panel.findViewById(R.id.search_text)).getText().toString());
        assertEquals(Arrays.asList("b"), texts(panel, R.id.recent_search_layout));

        panel.findViewById(R.id.clear_btn).performClick();
        assertEquals(0, ((GridLayout) panel.findViewById(R.id.recent_search_layout)).getChildCount());
    }

    @Test
    public void recentSearchesKeepTheLastTenAndNoneWhenSavingIsOff() {
        seed();
        ActivityController<MainActivity> panel = open(new Intent());
        for (int i = 0; i < 11; i++) {
            search(panel.get(), "q" + i, "百度");
        }
        panel.pause().stop();
        // After eleven searches only the last ten remain, and q0, the oldest, is dropped.
        assertEquals("q1&&&q2&&&q3&&&q4&&&q5&&&q6&&&q7&&&q8&&&q9&&&q10&&&", prefs().getString("save_recent", null));

        // With is_save_recent off, nothing is written, not even for a new search.
        prefs().edit().remove("save_recent").putBoolean("is_save_recent", false).commit();
        ActivityController<MainActivity> off = open(new Intent());
        search(off.get(), "x", "百度");
        off.pause().stop();
        assertNull(prefs().getString("save_recent", null));
    }

    @Test
    public void textFromOtherAppsFillsTheInputOrTheHint() {
        seed();
        MainActivity selected = open(new Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "选中的字")).get();
        // Selected text and shared plain text fill the input itself.
        assertEquals("选中的字", ((TextView) selected.findViewById(R.id.search_text)).getText().toString());

        MainActivity shared = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "分享的字")).get();
        assertEquals("分享的字", ((TextView) shared.findViewById(R.id.search_text)).getText().toString());

        // A search_text extra goes into the hint rather than the text.
        MainActivity hinted = open(new Intent().putExtra("search_text", "提示")).get();
        assertEquals("提示", ((TextView) hinted.findViewById(R.id.search_text)).getHint().toString());
    }
}
