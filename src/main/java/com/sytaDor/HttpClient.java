package com.sytaDor;

import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClient extends OkHttpClient {

    /**
     * Static, so every client built by create shares the same values and applyDeviceInfo on any
     * instance affects them all.
     */
    private static DeviceInfoInterceptor deviceInterceptor = new DeviceInfoInterceptor();

    public HttpClient(a_2 builder) {
        super(builder);
    }

    /**
     * Must run before requests that should carry the real identifiers; until then the parameters
     * are empty.
     */
    public void applyDeviceInfo(AppPreferences prefs) {
        deviceInterceptor.referrer = prefs.getReferrer();
        deviceInterceptor.gaid = prefs.getGaid();
        deviceInterceptor.uid = prefs.getUid();
        deviceInterceptor.vendor = Build.MANUFACTURER;
        deviceInterceptor.model = Build.MODEL;
        deviceInterceptor.brand = Build.BRAND;
        deviceInterceptor.apiLevel = "" + Build.VERSION.SDK_INT;
        deviceInterceptor.androidVersion = "" + Build.VERSION.RELEASE;
        deviceInterceptor.appVersion = "817761890";
    }

    public static HttpClient create() {
        a_2 builder = new a_2();

        builder.a(deviceInterceptor);
        builder.e(true);
        builder.f(true);
        // Both timeouts are 30 seconds.
        builder.K(30L, TimeUnit.SECONDS);
        builder.d(30L, TimeUnit.SECONDS);
        return new HttpClient(builder);
    }
}
