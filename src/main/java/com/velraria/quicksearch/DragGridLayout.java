/*
 * Turns a list of search items into equal-width grid cells and can let the user reorder them by
 * touch. setItems rebuilds every cell from the list and wires each click to the listener. The
 * touch handlers share dragged, downX and downY: onInterceptTouchEvent sets them on the down
 * event, and onTouchEvent uses them until up or cancel. A drop reorders the caller's own list and
 * rebuilds the cells, so the caller sees the new order without a callback.
 */
package com.velraria.quicksearch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of search items. An item shows its app's icon and label, or, when it names no installed
 * app, a placeholder in the panel colour with its key. With drag enabled an item can be dragged
 * onto another one's place.
 */
public class DragGridLayout extends GridLayout {

    interface ItemClickListener {
        void onItemClick(SearchItem item, View anchor);
    }

    private List<SearchItem> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    /**
     * Read only when a placeholder cell is built, so it must be set before setItems to apply.
     */
    private int panelColor = 0xFF607D8B;
    private boolean enableDrag = false;

    /**
     * The cell under the last down event while drag is enabled. It is null when the touch began on
     * empty space, and after a drop or cancel.
     */
    private View dragged;
    private float downX;
    private float downY;

    public DragGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * shown icons a row; rest is how many items (the Settings item included) are left beyond them,
     * so fewer items than shown fill a shorter row.
     */
    void setVisibleRange(int shown, int rest) {
        // The column count is shown, capped by shown + rest and never below 1. For example, shown
        // 7 with rest -3 gives 4 columns, and with rest 5 gives 7.
        setColumnCount(Math.max(1, Math.min(shown, shown + rest)));
    }

    void setPanelColor(int color) {
        panelColor = color;
    }

    void setEnableDrag(boolean enable) {
        enableDrag = enable;
    }

    void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The list is kept, not copied: a drag reorders it in place.
     */
    void setItems(List<SearchItem> items) {
        this.items = items;
        // Old cells are dropped and rebuilt, so listeners, placeholder colour and any translation
        // start fresh.
        removeAllViews();
        for (final SearchItem item : items) {
            TextView view = createItemView(item);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, v);
                    }
                }
            });
            addView(view);
        }
    }

    private TextView createItemView(SearchItem item) {
        // 40dp converted to pixels sizes the icon. A quarter of that pads the top and bottom and
        // rounds the placeholder's corners.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setTextColor(Color.WHITE);
        view.setPadding(4, iconSize / 4, 4, iconSize / 4);

        // A null app or a missing label both lead to the placeholder cell.
        AppInfo app = item.getPackageName() == null ? null : new AppInfo(item.getPackageName(), getContext());
        if (app != null && app.getLabel() != null) {
            Drawable icon = app.getIcon();
            icon.setBounds(0, 0, iconSize, iconSize);
            view.setCompoundDrawables(null, icon, null, null);
            view.setText(app.getLabel());
        } else {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setColor(panelColor);
            placeholder.setStroke(2, Color.WHITE);
            placeholder.setCornerRadius(iconSize / 4f);
            view.setBackground(placeholder);
            view.setText(item.getKey());
        }

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        // A column spec with weight 1 and width 0 splits each row evenly among its columns.
        lp.width = 0;
        lp.setMargins(4, 4, 4, 4);
        view.setLayoutParams(lp);
        return view;
    }

    private View childAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Left and top are inclusive, right and bottom exclusive, so a point on a shared edge
            // belongs to only one cell.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * A touch that starts on an item and moves past the touch slop becomes a drag; the item then
     * no longer takes the tap.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableDrag) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down event is never intercepted, so a plain tap still reaches the cell's click
            // listener.
            dragged = childAt(ev.getX(), ev.getY());
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        // Returning true takes over the rest of the gesture. The cell then gets a cancel, and its
        // click is lost.
        return dragged != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(ev.getX() - downX, ev.getY() - downY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * The dragged item follows the finger; dropped on another item it takes that item's place.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragged == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the down point, so the cell moves with the finger from
                // where it was grabbed.
                dragged.setTranslationX(ev.getX() - downX);
                dragged.setTranslationY(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                View target = childAt(ev.getX(), ev.getY());
                if (target != null && target != dragged) {
                    // Both indexes are view positions, which match list positions because setItems
                    // adds one view per item in order. The target index is read before the
                    // removal. Dragging A onto C in A,B,C,D gives B,C,A,D, and dragging D onto B
                    // gives A,D,B,C.
                    items.add(indexOfChild(target), items.remove(indexOfChild(dragged)));
                    setItems(items);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragged.setTranslationX(0);
                dragged.setTranslationY(0);
                dragged = null;
        }
        return true;
    }
}
