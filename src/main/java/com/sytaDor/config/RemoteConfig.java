/*
 * Root of the remote config JSON; both sections start non-null, so a missing section leaves its
 * defaults in place.
 */
package com.sytaDor.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteConfig {
    @Expose
    @SerializedName("ShowConfig")
    public ShowConfig showConfig = new ShowConfig();

    @Expose
    @SerializedName("AdmobConfig")
    public AdUnitConfig admobConfig = new AdUnitConfig();
}
