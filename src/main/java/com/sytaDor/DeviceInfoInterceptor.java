package com.sytaDor;

import okhttp3.a0;
import okhttp3.c0;
import okhttp3.w;
import okhttp3.x;

/**
 * Appends device and install identifiers as query parameters to every request passing through the
 * client.
 */
class DeviceInfoInterceptor implements x {

    /**
     * Fields start as empty strings so requests sent before applyDeviceInfo still carry every
     * parameter name.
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
    public c0 a(x.a_2 chain) {
        a0 request = chain.b();
        w url = request.j().j()
                .a("uid", uid)
                .a("gaid", gaid)
                .a("vendor", vendor)
                .a("model", model)
                .a("brand", brand)
                .a("api", apiLevel)
                .a("android", androidVersion)
                .a("version", appVersion)
                .a("referrer", referrer)
                .b();
        return chain.a(request.i().i(url).b());
    }
}
