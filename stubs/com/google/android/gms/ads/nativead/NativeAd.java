// Stand-in for Google Mobile Ads (not served here): NativeAd. The ads AdLoader delivers here carry
// no assets, so every asset getter returns null.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public Image getIcon() {
        return null;
    }

    public String getHeadline() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    // Holds nothing to release.
    public void destroy() {
    }
}
