// Stand-in for AppMetrica (the served library rejects the placeholder key): YandexMetrica, the
// analytics service. It keeps its activation in memory and logs it; it sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {

    private static YandexMetricaConfig config;
    private static boolean activityAutoTracking;

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
        Log.d("YandexMetrica", "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        // Unlike AppMetrica, registers no activity lifecycle callbacks.
        activityAutoTracking = true;
        Log.d("YandexMetrica", "enableActivityAutoTracking");
    }
}
