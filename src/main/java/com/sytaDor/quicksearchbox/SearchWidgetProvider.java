/*
 * Gives every placed search widget the same layout, whose tap starts MainActivity with
 * ACTION_SEARCH; SearchWidgetChecker asks the launcher to pin one.
 */
package com.sytaDor.quicksearchbox;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sytaDor.MainActivity;
import com.sytaDor.R;

/**
 * The home-screen search box: a tap opens the browser's search.
 */
public class SearchWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_SEARCH);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates;
        // FLAG_IMMUTABLE stops the launcher from filling in the intent, and Android 12 and later
        // require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_widget);
        views.setOnClickPendingIntent(R.id.search_widget, pendingIntent);
        // One RemoteViews is applied to all the ids in a single call, since every widget looks and
        // acts alike.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
