/*
 * Ad that never loads: the first load moves status to 1 and requests nothing, later loads return
 * at 1, and isReady is always false.
 */
package com.sytaDor.ads.fullscreen;

import android.app.Activity;
import android.content.Context;

/**
 * No-op implementation for fullscreen ads.
 */
public class NoOpFullscreenAd extends BaseFullscreenAd {

    public NoOpFullscreenAd(Context context) {
        super(context);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected void requestAd(String adUnitId) {
    }

    @Override
    protected void showAd(Activity activity) {
    }
}
