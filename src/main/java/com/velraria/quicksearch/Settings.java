/*
 * Loads the options and search items from preferences on create, edits them in memory and writes
 * them back on pause. Items come from slots search_0 up to list_size, and each key names its _url
 * and _pkg entries. items and slots are parallel lists, with one slot number per item. Adding and
 * deleting write at once, while the checkboxes, text fields and dragged order are saved in
 * onPause. Picking an app for a new item goes through AppPicker and onActivityResult, which holds
 * the chosen package until the item is added.
 */
package com.velraria.quicksearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Options that MainActivity reads, and the search items: add one, delete one with a tap, reorder
 * them by dragging. Options and the order are written when the screen is left.
 */
public class Settings extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches against the picker's answer.
     */
    private static final int PICK_APP = 1;

    private SharedPreferences prefs;
    private DragGridLayout grid;
    private List<SearchItem> items = new ArrayList<>();
    private List<Integer> slots = new ArrayList<>(); //the search_N slot of each item
    /**
     * Package chosen in the picker for the next added item. null means the item gets no package.
     */
    private String pickedPackage;

    private CheckBox checkBox(int id) {
        return findViewById(id);
    }

    private EditText editText(int id) {
        return findViewById(id);
    }

    private void addItem() {
        String name = editText(R.id.new_item_name).getText().toString().trim();
        String url = editText(R.id.new_item_url).getText().toString().trim();
        // A blank name adds nothing. The URL field may be blank, in which case no template is
        // stored.
        if ("".equals(name)) {
            return;
        }
        SearchItem item = new SearchItem(this, name, pickedPackage, "".equals(url) ? null : url);
        item.saveToPrefs();

        // The new slot is list_size, past every slot read at load, so slots stays in ascending
        // order.
        int slot = prefs.getInt("list_size", 0);
        prefs.edit().putString("search_" + slot, name).putInt("list_size", slot + 1).apply();
        items.add(item);
        slots.add(slot);
        grid.setItems(items);

        editText(R.id.new_item_name).setText("");
        editText(R.id.new_item_url).setText("");
        ((Button) findViewById(R.id.new_item_app)).setText(R.string.settings_pick_app);
        // Cleared so that the next item starts with no package.
        pickedPackage = null;
    }

    private void confirmDelete(final SearchItem item) {
        new AlertDialog.Builder(this)
                .setMessage(item.getKey())
                .setPositiveButton(R.string.settings_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = items.indexOf(item);
                        // slots.remove(int) removes by position and returns the slot number that
                        // is passed to deleteSavedSearch.
                        item.deleteSavedSearch(slots.remove(position));
                        items.remove(position);
                        grid.setItems(items);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_APP && resultCode == Activity.RESULT_OK) {
            // Both extras are read whenever the picker reports RESULT_OK.
            pickedPackage = data.getStringExtra("package_name");
            ((Button) findViewById(R.id.new_item_app)).setText(data.getStringExtra("app_name"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = new PreferencesFactory().getPreferences(this);
        checkBox(R.id.opt_auto_open_url).setChecked(prefs.getBoolean("auto_open_url", false));
        checkBox(R.id.opt_save_recent).setChecked(prefs.getBoolean("is_save_recent", true));
        checkBox(R.id.opt_auto_paste).setChecked(prefs.getBoolean("auto_paste", false));
        checkBox(R.id.opt_suggest).setChecked(prefs.getBoolean("31416", true));
        editText(R.id.opt_show_icons).setText(String.valueOf(prefs.getInt("show_icons", 7)));
        editText(R.id.opt_panel_color).setText(prefs.getString("panel_color_string", "#607D8B"));

        // Slot numbers run from 0 to list_size - 1. A slot with no search_N string is skipped, so
        // slots can have gaps, for example 0, 2, 3.
        int totalSize = prefs.getInt("list_size", 0);
        for (int i = 0; i < totalSize; i++) {
            String key = prefs.getString("search_" + i, null);
            if (key != null) {
                // Two slots naming the same key read the same _pkg and _url entries.
                items.add(new SearchItem(this, key, prefs.getString(key + "_pkg", null),
                        prefs.getString(key + "_url", null)));
                slots.add(i);
            }
        }

        grid = findViewById(R.id.settings_items);
        // Dragging reorders items in place, and onPause saves that order.
        grid.setEnableDrag(true);
        grid.setItems(items);
        grid.setOnItemClickListener(new DragGridLayout.ItemClickListener() {
            @Override
            public void onItemClick(SearchItem item, View anchor) {
                confirmDelete(item);
            }
        });

        findViewById(R.id.new_item_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.this, AppPicker.class), PICK_APP);
            }
        });
        findViewById(R.id.new_item_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("auto_open_url", checkBox(R.id.opt_auto_open_url).isChecked())
                .putBoolean("is_save_recent", checkBox(R.id.opt_save_recent).isChecked())
                .putBoolean("auto_paste", checkBox(R.id.opt_auto_paste).isChecked())
                .putBoolean("31416", checkBox(R.id.opt_suggest).isChecked())
                .putString("panel_color_string", editText(R.id.opt_panel_color).getText().toString());
        // A non-number in the icon count field skips only that value. The stored count stays, and
        // everything else is still saved.
        try {
            editor.putInt("show_icons", Integer.parseInt(editText(R.id.opt_show_icons).getText().toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The slots keep their numbers; the dragged order decides which key each one names.
        for (int i = 0; i < items.size(); i++) {
            editor.putString("search_" + slots.get(i), items.get(i).getKey());
        }
        // apply writes in the background, but the new values are visible at once to anything
        // reading these preferences.
        editor.apply();
    }
}
