/*
 * Runs the same load and show cycle as the app open ad, for a GMA interstitial. requestAd loads
 * with a default AdRequest, and the load callback either stores the ad and sets 2 or clears it and
 * sets 3. Showing sets 4, and dismissal or a show failure clears the ad and sets 5.
 */
package com.sytaDor.ads.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * A GMA Interstitial ad for showing on full screen.
 */
public class InterstitialFullscreenAd extends BaseFullscreenAd {

    private InterstitialAd interstitialAd;
    /**
     * Both SDK callbacks report through setStatus, so the listener set on the base class sees each
     * transition: for example 1 from load, then 2, 4 and 5 for an ad that loads, shows and is
     * closed.
     */
    private final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
            setStatus(2);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            interstitialAd = null;
            setStatus(3);
        }
    };
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            interstitialAd = null;
            setStatus(5);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            interstitialAd = null;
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

    public InterstitialFullscreenAd(Context context) {
        super(context);
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    @Override
    public void requestAd(String adUnitId) {
        InterstitialAd.load(context, adUnitId, buildRequest(), loadCallback);
    }

    @Override
    public void showAd(Activity activity) {
        // The callback is attached only at show time, so only a shown ad's callbacks move status
        // to 4 or 5.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
            interstitialAd.show(activity);
        }
    }
}
