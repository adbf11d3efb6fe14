/*
 * Holds one eagerly created instance that owns every ad controller and native loader in the app.
 * initialize must run first: it starts the GMA SDK and then builds the controllers, and until then
 * the fields are null, so a getter returns null and update would dereference a null field. update
 * forwards each RemoteConfig to dispatch, which hands the app open controller the whole config. It
 * gives each other loader a count from showConfig and an ad unit id from admobConfig. The getters
 * hand out the controllers as their base types.
 */
package com.sytaDor.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.sytaDor.ads.controllers.AdController;
import com.sytaDor.ads.controllers.AdStateController;
import com.sytaDor.ads.controllers.InterstitialController;
import com.sytaDor.ads.controllers.InterstitialRetryController;
import com.sytaDor.ads.nativead.NativeAdBase;
import com.sytaDor.ads.nativead.NativeAdSingle;
import com.sytaDor.ads.nativead.NativeBannerAd;
import com.sytaDor.config.RemoteConfig;

public class AdManager {

    private static final AdManager instance = new AdManager();

    private AdStateController appOpenLoader;
    private InterstitialRetryController interstitialLoader;
    private InterstitialController rewardedLoader;

    private NativeAdSingle nativeLoader;
    private NativeBannerAd nativeBannerLoader;

    public static AdManager getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        MobileAds.initialize(context);
        instance.initAds(context);
    }

    public static void update(RemoteConfig config) {
        instance.dispatch(config);
    }

    private void initAds(Context context) {
        appOpenLoader = new AdStateController(context);

        interstitialLoader = new InterstitialRetryController(context);
        rewardedLoader = new InterstitialController(context);

        nativeLoader = new NativeAdSingle(context);
        nativeBannerLoader = new NativeBannerAd(context);
    }

    public NativeAdBase getNativeLoader() {
        return nativeLoader;
    }

    public AdController getAppOpenLoader() {
        return appOpenLoader;
    }

    public AdController getInterstitialLoader() {
        return interstitialLoader;
    }

    public AdController getRewardedLoader() {
        return rewardedLoader;
    }

    public NativeAdBase getNativeBannerLoader() {
        return nativeBannerLoader;
    }

    void dispatch(RemoteConfig config) {
        appOpenLoader.onConfigChanged(config);

        // Both interstitial-style controllers take the interstitial unit id and differ only in
        // which showConfig count they receive.
        interstitialLoader.setConfig(config.showConfig.clicksNewTab, config.admobConfig.interstitialUnit);
        rewardedLoader.setConfig(config.showConfig.clicksVpn, config.admobConfig.interstitialUnit);

        nativeLoader.setConfig(config.showConfig.viewThumbnails, config.admobConfig.nativeUnit);
        nativeBannerLoader.setConfig(config.showConfig.viewResources, config.admobConfig.nativeUnit);
    }
}
