package com.sytaDor.config;

import d.d.d.x.a_2;
import d.d.d.x.c_2;

/**
 * Ad unit ids read from the AdmobConfig section of the remote config.
 */
public class AdUnitConfig {
    @a_2
    @c_2("NativeUnit")
    public String nativeUnit;

    @a_2
    @c_2("AppOpenUnit")
    public String appOpenUnit;

    @a_2
    @c_2("InterstitialUnit")
    public String interstitialUnit;
}
