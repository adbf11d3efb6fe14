// Stand-in for AppMetrica Push (not served here): YandexMetricaPush. It keeps that it was
// initialized and logs it; it registers for no push messages.
package com.yandex.metrica.push;

import android.content.Context;
import android.util.Log;

public class YandexMetricaPush {

    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
        Log.d("YandexMetricaPush", "init");
    }
}
