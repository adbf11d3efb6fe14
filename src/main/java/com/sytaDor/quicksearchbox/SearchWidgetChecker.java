package com.sytaDor.quicksearchbox;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class SearchWidgetChecker {

    /**
     * True while no search widget of this app is on the home screen; then, where the launcher can
     * pin widgets, it is asked to place one (successCallback is sent once it is placed).
     */
    public static boolean needsWidget(Context context, PendingIntent successCallback) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, SearchWidgetProvider.class);
        // Any placed instance of the provider counts, so at most one is ever requested.
        if (manager.getAppWidgetIds(provider).length > 0)
            return false;
        // requestPinAppWidget exists only from API 26, and a launcher may refuse pinning; the
        // result is still true then, with no request made.
        if (Build.VERSION.SDK_INT >= 26 && manager.isRequestPinAppWidgetSupported())
            manager.requestPinAppWidget(provider, null, successCallback);
        return true;
    }
}
