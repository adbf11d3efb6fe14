// Stand-in for Google Mobile Ads (not served here): AppOpenAd, see FullScreenAd.
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd extends FullScreenAd {

    AppOpenAd() {
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        // The request and orientation are ignored here, and no ad is fetched over the network.
        deliver(adUnitId, new AppOpenAd(), loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad);
    }
}
