package com.sytaDor.config;

import d.d.d.x.a_2;
import d.d.d.x.c_2;

/**
 * Both sections start as defaults, so a payload that omits them never leaves null sections.
 */
public class RemoteConfig {
    @a_2
    @c_2("ShowConfig")
    public ShowConfig showConfig = new ShowConfig();

    @a_2
    @c_2("AdmobConfig")
    public AdUnitConfig admobConfig = new AdUnitConfig();
}
