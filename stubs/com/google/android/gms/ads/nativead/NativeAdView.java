// Stand-in for Google Mobile Ads (not served here): NativeAdView, a FrameLayout holding a native
// ad's asset views; it keeps the views and the ad it is given.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    private View iconView;
    private View headlineView;
    private View advertiserView;
    private View starRatingView;
    private View bodyView;
    private View priceView;
    private View callToActionView;
    private NativeAd nativeAd;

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
        iconView = view;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setPriceView(View view) {
        priceView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public void destroy() {
        iconView = null;
        headlineView = null;
        advertiserView = null;
        starRatingView = null;
        bodyView = null;
        priceView = null;
        callToActionView = null;
        nativeAd = null;
    }
}
