/*
 * One ad-to-view pairing; either side may be null until filled, and bound marks it populated.
 */
package com.sytaDor.ads.nativead;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

class NativeSlot {
    public NativeAd nativeAd;
    public NativeAdView view;
    public boolean bound;

    NativeSlot(NativeAdView view) {
        this.view = view;
    }

    NativeSlot(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
