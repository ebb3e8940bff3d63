/*
 * Holds a package name with the display label and icon read from PackageManager once, in the
 * constructor. If the lookup throws NameNotFoundException, the error is printed and the label and
 * icon stay null.
 */
package com.velraria.quicksearch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfo {
    private String packageName;
    private String label;
    private Drawable icon;
    private int iconResId;

    AppInfo(final String pkgName, final Context context) {
        this.packageName = pkgName;
        final PackageManager pm = context.getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also return packages that were uninstalled
            // but kept their data.
            final ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
            icon = appInfo.loadIcon(pm);
            iconResId = appInfo.icon;
            label = appInfo.loadLabel(pm).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }
}
