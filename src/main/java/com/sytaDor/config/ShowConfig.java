/*
 * Display settings from the ShowConfig JSON section; AdStateController reads OnAdStart as the ad
 * type and OnAdStartOffset as the max shows. The initial defaults of 4 and 7 remain when those
 * keys are absent.
 */
package com.sytaDor.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShowConfig {
    @Expose
    @SerializedName("OnAdStart")
    public int onAdStart;

    @Expose
    @SerializedName("OnAdStartOffset")
    public int onAdStartOffset = 4;

    @Expose
    @SerializedName("ClicksNewTab")
    public int clicksNewTab;

    @Expose
    @SerializedName("ClicksVPN")
    public int clicksVpn;

    @Expose
    @SerializedName("StartAdMaxWaitingTime")
    public int startAdMaxWaitingTime = 7;

    @Expose
    @SerializedName("ViewThumbnails")
    public int viewThumbnails;

    @Expose
    @SerializedName("ViewResources")
    public int viewResources;
}
