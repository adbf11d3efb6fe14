/*
 * Ad unit IDs read from the AdmobConfig section of the remote config JSON; AdStateController uses
 * the interstitial or the app-open one.
 */
package com.sytaDor.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdUnitConfig {
    @Expose
    @SerializedName("NativeUnit")
    public String nativeUnit;

    @Expose
    @SerializedName("AppOpenUnit")
    public String appOpenUnit;

    @Expose
    @SerializedName("InterstitialUnit")
    public String interstitialUnit;
}
