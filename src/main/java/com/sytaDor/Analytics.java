/*
 * Starts the app's analytics SDKs from an Application: Firebase first, with anything it throws
 * swallowed so that setup always goes on, then AppMetrica activation, automatic activity tracking
 * and its push module.
 */
package com.sytaDor;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

public class Analytics {

    public static void init(Application application) {
        initFirebase(application);
        initYandexMetrica(application);
    }

    private static void initYandexMetrica(Application application) {
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(application, config);
        YandexMetrica.enableActivityAutoTracking(application);
        YandexMetricaPush.init(application);
    }

    private static void initFirebase(Application application) {
        // Catching Throwable rather than Exception means even an Error from Firebase setup cannot
        // stop AppMetrica from starting.
        try {
            FirebaseApp.initializeApp(application);
        } catch (Throwable ignored) {
        }
    }
}
