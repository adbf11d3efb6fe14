/*
 * Fills many native ad views from batches of loaded ads. AdManager.dispatch calls setConfig with a
 * count and unit id, which builds a new AdLoader. bindView asks for a batch and hands the view to
 * NativeAdSlots. Each ad the loader returns is offered to the same slots, which call back into
 * populateAdView once a view and an ad meet. destroy releases all slots together.
 */
package com.sytaDor.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.sytaDor.R;

import java.util.Objects;

/**
 * Native ad loader that fills several bound views, pairing each loaded ad with a free view.
 */
public class NativeBannerAd extends NativeAdBase {

    /**
     * Every callback is empty: a failed batch fills no slot, so waiting views stay empty until a
     * later bindView or setConfig requests again.
     */
    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
        }

        @Override
        public void onAdClicked() {

        }
    };

    private final NativeAdSlots slots;
    private AdLoader adLoader;
    /**
     * Gates loading when positive and is returned by getAdCount; it does not limit how many ads
     * are requested.
     */
    private int adCount;
    private String adUnitId;

    public NativeBannerAd(Context context) {
        super(context);
        slots = new NativeAdSlots(this);
    }

    private void createLoader() {
        // Each ad goes to the shared slots, so batches from any loader built here fill the same
        // views.
        adLoader = new AdLoader.Builder(context, adUnitId)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .withAdListener(adListener)
                .forNativeAd(nativeAd -> slots.offerAd(nativeAd))
                .build();
    }

    /**
     * Requests two ads per batch, only when the count is positive, a loader exists (setConfig has
     * run) and no batch is in flight. Views bound before setConfig wait in slots until setConfig
     * requests for them.
     */
    private void maybeLoadAd() {
        if (adCount <= 0) {
            return;
        }
        if (adLoader == null) {
            return;
        }
        if (!adLoader.isLoading()) {
            // Example: three views are bound in quick succession. The first bindView requests two
            // ads, and the others find a batch loading and request nothing. The two ads fill the
            // first two views, and the third waits for the next bindView or setConfig.
            adLoader.loadAds(new AdRequest.Builder().build(), 2);
        }
    }

    /**
     * Called by NativeAdSlots once per slot, with the same asset rules as NativeAdSingle: each
     * asset is written only when present, and the ad is attached last.
     */
    protected void populateAdView(NativeAdView view, NativeAd nativeAd) {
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

        view.setNativeAd(nativeAd);
    }

    @Override
    public void destroy() {
        // Releases every slot's view and ad but keeps the loader and config; ads still arriving
        // afterwards open new view-less slots.
        slots.clear();
    }

    @Override
    public int getAdCount() {
        return adCount;
    }

    @Override
    public void bindView(NativeAdView view) {
        Objects.requireNonNull(view);
        // Requests before offering the view, so a batch is asked for even when a spare ad already
        // waits in a slot.
        maybeLoadAd();
        slots.offerView(view);
    }

    /**
     * Replaces the loader each time the config changes, and requests for views still waiting for
     * an ad; a batch on the old loader still delivers into the same slots.
     */
    public void setConfig(int count, String adUnitId) {
        this.adCount = count;
        this.adUnitId = adUnitId;
        createLoader();
        // Without a waiting view, a config change requests nothing, and loading waits for the next
        // bindView.
        if (slots.hasWaitingView()) {
            maybeLoadAd();
        }
    }

}
