package com.sytaDor.config;

import d.d.d.x.a_2;
import d.d.d.x.c_2;

/**
 * Display settings from the ShowConfig section; fields the payload leaves out keep their
 * initializer values.
 */
public class ShowConfig {
    @a_2
    @c_2("OnAdStart")
    public int onAdStart;

    @a_2
    @c_2("OnAdStartOffset")
    public int onAdStartOffset = 4;

    @a_2
    @c_2("ClicksNewTab")
    public int clicksNewTab;

    @a_2
    @c_2("ClicksVPN")
    public int clicksVpn;

    @a_2
    @c_2("StartAdMaxWaitingTime")
    public int startAdMaxWaitingTime = 7;

    @a_2
    @c_2("ViewThumbnails")
    public int viewThumbnails;

    @a_2
    @c_2("ViewResources")
    public int viewResources;
}
