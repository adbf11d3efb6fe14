/*
 * OkHttpClient whose create factory adds the device-info interceptor, follows redirects and sets
 * 30-second read and connect timeouts. The interceptor is static, so applyDeviceInfo on any
 * instance changes the parameters sent by every client made here; until it runs, those parameters
 * are empty.
 */
package com.sytaDor;

import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClient extends OkHttpClient {

    private static DeviceInfoInterceptor deviceInterceptor = new DeviceInfoInterceptor();

    public HttpClient(Builder builder) {
        super(builder);
    }

    public void applyDeviceInfo(AppPreferences prefs) {
        deviceInterceptor.referrer = prefs.getReferrer();
        deviceInterceptor.gaid = prefs.getGaid();
        deviceInterceptor.uid = prefs.getUid();
        deviceInterceptor.vendor = Build.MANUFACTURER;
        deviceInterceptor.model = Build.MODEL;
        deviceInterceptor.brand = Build.BRAND;
        // Numbers are stored as strings, e.g. SDK_INT 33 becomes "33".
        deviceInterceptor.apiLevel = "" + Build.VERSION.SDK_INT;
        deviceInterceptor.androidVersion = "" + Build.VERSION.RELEASE;
        deviceInterceptor.appVersion = "817761890";
    }

    public static HttpClient create() {
        Builder builder = new Builder();

        builder.addInterceptor(deviceInterceptor);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        return new HttpClient(builder);
    }
}
