/*
 * Keeps every placed instance of the simple search widget showing one layout whose tap opens
 * MainActivity. Each provider callback, from enabling and updates to restores and deletion, calls
 * updateWidgets, which rebuilds the views from scratch instead of using the IDs the callback
 * received.
 */
package com.velraria.quicksearch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class SearchWidgetSimple extends AppWidgetProvider {

    static void updateWidgets(final Context context) {

        RemoteViews remoteView =
                new RemoteViews(context.getPackageName(), R.layout.search_widget_simple);

        Intent clickIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across instances,
        // updating its extras instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.search_simple_layout, pi);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SearchWidgetSimple.class);

        // All IDs for this provider are looked up, so the same RemoteViews goes to each instance;
        // with none placed the array is empty.
        int[] widgetIDs = widgetManager.getAppWidgetIds(thisWidget);

        widgetManager.updateAppWidget(widgetIDs, remoteView);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        updateWidgets(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        updateWidgets(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        updateWidgets(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        updateWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent i) {
        super.onReceive(context, i);

        updateWidgets(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);

        updateWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgets(context);
    }
}
