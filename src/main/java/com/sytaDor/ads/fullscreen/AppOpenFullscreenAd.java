/*
 * Loads and shows one GMA app open ad, turning SDK callbacks into the integer status codes of
 * FullscreenAd through setStatus. BaseFullscreenAd.load starts requestAd only from a status other
 * than 1 or 2, and show reaches showAd only at status 2. So a new request happens only after a
 * failure (3), an opening (4) or a close (5).
 */
package com.sytaDor.ads.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * An app open ad for showing on full screen.
 */
public class AppOpenFullscreenAd extends BaseFullscreenAd {

    /**
     * Non-null from a successful load until the ad is dismissed or fails to show; isReady reads
     * this rather than status.
     */
    private AppOpenAd appOpenAd;
    private final AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd ad) {
            appOpenAd = ad;
            setStatus(2);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            appOpenAd = null;
            setStatus(3);
        }
    };
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Dropping the shown ad makes isReady false, and status 5 lets the next load request a
            // fresh one.
            appOpenAd = null;
            setStatus(5);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            appOpenAd = null;
            setStatus(5);
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdShowedFullScreenContent() {
            setStatus(4);
        }
    };

    public AppOpenFullscreenAd(Context context) {
        super(context);
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null;
    }

    @Override
    protected void requestAd(String adUnitId) {
        // 1: portrait orientation
        AppOpenAd.load(context, adUnitId, buildRequest(), 1, loadCallback);
    }

    @Override
    protected void showAd(Activity activity) {
        if (appOpenAd != null) {
            appOpenAd.setFullScreenContentCallback(fullScreenCallback);
            appOpenAd.show(activity);
        }
    }
}
