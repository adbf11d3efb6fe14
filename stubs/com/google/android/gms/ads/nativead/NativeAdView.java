// Stand-in for Google Mobile Ads (not served here): NativeAdView, a FrameLayout holding a native
// ad's asset views. The stand-in's native ads carry no assets, so nothing is bound to the views.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconView(View view) {
    }

    public void setHeadlineView(View view) {
    }

    public void setAdvertiserView(View view) {
    }

    public void setStarRatingView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setPriceView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    /**
     * Sets up no click or impression tracking, unlike the SDK.
     */
    public void setNativeAd(NativeAd ad) {
    }

    public void destroy() {
    }
}
