/*
 * Checks runtime permissions against a context and, when asked, requests the missing ones. The
 * same object is cast to an Activity for the request, so the constructor needs an Activity.
 */
package com.velraria.quicksearch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    private Context context;
    private Activity activity;

    PermissionHelper(Context context) {
        this.context = context;
        activity = (Activity) context;
    }

    /**
     * True only if every permission is granted; an empty array yields true.
     */
    private boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    boolean checkOrRequestPermissions(String[] permissions, int requestCode, boolean shouldRequest) {
        if (hasAllPermissions(permissions)) {
            return true;
        } else {
            // The method still returns false after a request; the answer arrives later in the
            // activity's permission callback under requestCode.
            if (shouldRequest) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
            return false;
        }
    }
}
