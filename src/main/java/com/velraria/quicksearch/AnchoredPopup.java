/*
 * Wraps a content view in a focusable, wrap-content PopupWindow and routes its clicks. show
 * creates the window and hands it back without displaying it, so the caller places it. onClick
 * relies on the window field, so show must run before any view wired to this listener is tapped.
 */
package com.velraria.quicksearch;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup menu around a content view. Subclasses hook up the views in onPopupCreated, using this
 * as their click listener; a click dismisses the popup and goes to onPopupClick.
 */
abstract class AnchoredPopup implements View.OnClickListener {

    private PopupWindow window;

    protected abstract void onPopupCreated(View popup, PopupWindow window);

    protected abstract void onPopupClick(View v);

    PopupWindow show(View contentView) {
        window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Setting a background drawable, even a transparent one, together with outside-touchable
        // lets a tap outside the popup close it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        // Runs after the window is configured, so a subclass can still adjust it before the caller
        // shows it.
        onPopupCreated(contentView, window);
        return window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
        onPopupClick(v);
    }
}
