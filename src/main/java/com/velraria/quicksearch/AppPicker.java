/*
 * Builds one AppInfo per package that has a launcher activity and shows them in a vertical list
 * that narrows as the user types. The list's adapter handles the result. This activity only loads
 * the packages and forwards every change of the filter text to the adapter's Filter.
 */
package com.velraria.quicksearch;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the installed launchable apps, filtered by the typed text. A tap returns "package_name"
 * and "app_name" to the caller (PackageListAdapter does that).
 */
public class AppPicker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_picker);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities appears only once, and the linked set keeps
        // the order the package manager returned.
        Set<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(launcher, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        List<AppInfo> apps = new ArrayList<>();
        for (String packageName : packages) {
            apps.add(new AppInfo(packageName, this));
        }

        // Final so that the text watcher below can reach it.
        final PackageListAdapter adapter = new PackageListAdapter(apps);
        RecyclerView list = findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        ((EditText) findViewById(R.id.app_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text, not just the change, is passed on each edit.
                adapter.getFilter().filter(s);
            }
        });
    }
}
