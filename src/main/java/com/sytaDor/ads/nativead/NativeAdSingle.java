/*
 * Shows one native ad in the most recently bound view. AdManager.dispatch supplies the count and
 * unit id through setConfig, which rebuilds the AdLoader. bindView records the view and asks for
 * one ad, and each ad from the loader goes to onAdLoaded, which swaps it in and fills the view's
 * asset children. The count only gates loading, and a view bound before setConfig gets its request
 * when setConfig arrives.
 */
package com.sytaDor.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.sytaDor.R;

import java.util.Objects;

/**
 * Single formatted native ad.
 */
public class NativeAdSingle extends NativeAdBase {

    private AdLoader adLoader;
    private NativeAd nativeAd;
    private NativeAdView view;
    private String adUnitId;
    /**
     * Zero until setConfig runs; any value above zero allows a request.
     */
    private int adCount;

    public NativeAdSingle(Context context) {
        super(context);
    }

    private void createLoader() {
        adLoader = new AdLoader.Builder(context, adUnitId)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .forNativeAd(nativeAd -> onAdLoaded(nativeAd))
                .build();
    }

    /**
     * Uses the view from the most recent bindView and releases the ad it replaces; an ad that
     * arrives after destroy has no view and is released at once.
     */
    private void onAdLoaded(NativeAd nativeAd) {
        if (view == null) {
            nativeAd.destroy();
            return;
        }
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
        populateAdView(view, nativeAd);
    }

    private void maybeLoadAd() {
        // Because adCount stays 0 until setConfig, this return also keeps bindView from reaching
        // the still-null adLoader when bindView comes first.
        if (adCount <= 0) {
            return;
        }
        // One request at a time: a second bindView while loading asks for nothing, and the ad that
        // arrives goes to whichever view was bound last.
        if (adLoader.isLoading()) {
            return;
        }
        adLoader.loadAds(new AdRequest.Builder().build(), 1);
    }

    // duplicated in NativeBannerAd
    private void populateAdView(NativeAdView view, NativeAd nativeAd) {
        // Each asset is written and registered with the NativeAdView only when the ad has it; a
        // missing asset leaves its child view as the layout or an earlier ad left it.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null) {
            AppCompatImageView iconView = view.findViewById(R.id.ad_app_icon);
            view.setIconView(iconView);
            iconView.setImageDrawable(icon.getDrawable());
            iconView.setVisibility(View.VISIBLE);
        }

        String headline = nativeAd.getHeadline();
        if (headline != null) {
            AppCompatTextView headlineView = view.findViewById(R.id.ad_headline);
            view.setHeadlineView(headlineView);
            headlineView.setText(headline);
            headlineView.setVisibility(View.VISIBLE);
        }

        String advertiser = nativeAd.getAdvertiser();
        if (advertiser != null) {
            AppCompatTextView advertiserView = view.findViewById(R.id.ad_advertiser);
            view.setAdvertiserView(advertiserView);
            advertiserView.setText(advertiser);
            advertiserView.setVisibility(View.VISIBLE);
        }

        Double starRating = nativeAd.getStarRating();
        if (starRating != null) {
            RatingBar starRatingView = view.findViewById(R.id.ad_stars);
            view.setStarRatingView(starRatingView);
            starRatingView.setRating(starRating.floatValue());
            starRatingView.setVisibility(View.VISIBLE);
        }

        String body = nativeAd.getBody();
        if (body != null) {
            AppCompatTextView bodyView = view.findViewById(R.id.ad_body);
            view.setBodyView(bodyView);
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        }

        String price = nativeAd.getPrice();
        if (price != null) {
            AppCompatTextView priceView = view.findViewById(R.id.ad_price);
            view.setPriceView(priceView);
            priceView.setText(price);
            priceView.setVisibility(View.VISIBLE);
        }

        String cta = nativeAd.getCallToAction();
        if (cta != null) {
            AppCompatButton callToActionView = view.findViewById(R.id.ad_call_to_action);
            view.setCallToActionView(callToActionView);
            callToActionView.setText(cta);
            callToActionView.setVisibility(View.VISIBLE);
        }

        // Attached after the asset views are registered, as the GMA native API expects.
        view.setNativeAd(nativeAd);
    }

    /**
     * Frees the held ad and view but leaves the loader, count and unit id in place, so a later
     * bindView can request again at once.
     */
    @Override
    public void destroy() {
        super.destroy();

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (view != null) {
            view.destroy();
            view = null;
        }
    }

    @Override
    public void bindView(NativeAdView view) {
        // Null is rejected because a null view is what tells onAdLoaded that nothing is bound.
        Objects.requireNonNull(view);

        this.view = view;
        // Requests even when an ad is already held: binding a second view loads a new ad, and
        // onAdLoaded destroys the first before filling the second view.
        maybeLoadAd();
    }

    /**
     * Recreates the loader; it requests only for a view bound earlier that still has no ad,
     * otherwise the first request comes from bindView.
     */
    public void setConfig(int count, String adUnitId) {
        this.adCount = count;
        this.adUnitId = adUnitId;
        // A request still running on the old loader still reports to onAdLoaded, since the
        // callback refers to this object.
        createLoader();
        if (view != null && nativeAd == null) {
            maybeLoadAd();
        }
    }
}
