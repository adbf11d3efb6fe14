// Stand-in for Google Mobile Ads (not served here): what its full-screen ads (InterstitialAd,
// AppOpenAd) share. A load with an ad unit id delivers an ad on the main looper, a missing id
// fails; show reports shown, then dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public abstract class FullScreenAd {

    private FullScreenContentCallback callback;

    protected static <T extends FullScreenAd> void deliver(String adUnitId, T ad, Consumer<T> onLoaded,
                                                           Consumer<LoadAdError> onFailed) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (adUnitId == null || adUnitId.isEmpty()) {
            handler.post(() -> onFailed.accept(new LoadAdError(1, "No ad unit id", "com.google.android.gms.ads")));
        } else {
            handler.post(() -> onLoaded.accept(ad));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback callback = this.callback;
        // Without a callback nothing happens here, whereas the SDK still shows the ad.
        if (callback == null) {
            return;
        }
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }
}
