package com.sytaDor.ads.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Base class for GMA fullscreen ads.
 */
public abstract class BaseFullscreenAd extends FullscreenAd {

    /**
     * Re-sets idle status already set by the parent constructor.
     */
    public BaseFullscreenAd(Context context) {
        super(context);
        status = 0;
    }

    protected static AdRequest buildRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * A load while loading (1) is ignored so no duplicate request is made; while loaded (2) it
     * only re-notifies the listener with 2 and keeps the cached ad. Any other state, including
     * failed or closed, starts a new request.
     */
    @Override
    public void load(String adUnitId) {
        if (status == 1) {
            return;
        }

        if (status == 2) {
            // Notify the ad status
            setStatus(2);
        } else {
            setStatus(1);
            requestAd(adUnitId);
        }
    }

    @Override
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Showing is a no-op unless status is loaded (2).
     */
    @Override
    public void show(Activity activity) {
        if (status == 2) {
            showAd(activity);
        }
    }

    /**
     * Implement ad loading.
     *
     * @param adUnitId the ad unit id
     */
    protected abstract void requestAd(String adUnitId);

    /**
     * Implement ad showing.
     *
     * @param activity the calling activity
     */
    protected abstract void showAd(Activity activity);
}
