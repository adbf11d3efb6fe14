/*
 * OkHttp interceptor that appends the device and install details held in its fields as query
 * parameters to every request it sees, keeping the request's existing query.
 */
package com.sytaDor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

class DeviceInfoInterceptor implements Interceptor {

    /**
     * All fields start empty and are filled by HttpClient.applyDeviceInfo; until then each
     * parameter is sent with an empty value.
     */
    String uid = "";
    String gaid = "";
    String referrer = "";
    String vendor = "";
    String model = "";
    String brand = "";
    String apiLevel = "";
    String androidVersion = "";
    String appVersion = "";

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        Request request = chain.request();
        HttpUrl url = request.url().newBuilder()
                .addQueryParameter("uid", uid)
                .addQueryParameter("gaid", gaid)
                .addQueryParameter("vendor", vendor)
                .addQueryParameter("model", model)
                .addQueryParameter("brand", brand)
                .addQueryParameter("api", apiLevel)
                .addQueryParameter("android", androidVersion)
                .addQueryParameter("version", appVersion)
                .addQueryParameter("referrer", referrer)
                .build();
        // Only the URL changes; newBuilder copies the method, headers and body.
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
