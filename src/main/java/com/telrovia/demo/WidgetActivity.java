/*
 * Home-screen widget provider: on each update it attaches a pending intent to every widget's
 * image, so a tap on the image opens MainActivity.
 */
package com.telrovia.demo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetActivity extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i=0; i<appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // Every widget gets the same pending intent, built with request code 0 and no extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
            // The click handler takes effect only once the views are pushed to this widget ID.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
