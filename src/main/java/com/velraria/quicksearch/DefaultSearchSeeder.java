/*
 * Writes the fixed default items and the slot list in one pass. Each row becomes a saved
 * SearchItem and slot i names row i. list_size becomes the row count and the first-run flag is
 * cleared, all in a single commit.
 */
package com.velraria.quicksearch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes the default search items on first run, in the slot format that MainActivity.setupPanel
 * reads: "search_N" names the key, whose "_url" and "_pkg" entries SearchItem.saveToPrefs writes.
 */
public class DefaultSearchSeeder {

    // key, URL template, package
    private static final String[][] DEFAULTS = {
            {"百度", "https://www.baidu.com/s?wd=%s", null},
            {"必应", "https://cn.bing.com/search?q=%s", null},
            {"知乎", "https://www.zhihu.com/search?q=%s", "com.zhihu.android"},
            {"淘宝", null, "com.taobao.taobao"},
    };

    void seedDefaultSearches(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < DEFAULTS.length; i++) {
            String[] item = DEFAULTS[i];
            // The constructor takes the package before the URL, which is the reverse of the row
            // order, hence item[2] then item[1].
            new SearchItem(context, item[0], item[2], item[1]).saveToPrefs();
            editor.putString("search_" + i, item[0]);
        }
        editor.putInt("list_size", DEFAULTS.length);
        editor.putBoolean("is_first_run2", false);
        // Written synchronously, so the slots are stored before this returns.
        editor.commit();
    }
}
