/*
 * Builds ActivityOptions that scale the new activity up from the full bounds of the given view,
 * ready to pass to startActivity.
 */
package com.velraria.quicksearch;

import android.app.ActivityOptions;
import android.os.Bundle;
import android.view.View;

/**
 * Launch options that grow the started activity out of the tapped view.
 */
class ViewBundles {

    static Bundle forView(View view) {
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight())
                .toBundle();
    }
}
