/*
 * Uses the same load-retry scheme as InterstitialController but has no dismiss callback.
 * showIfReady counts calls and shows the interstitial once the count reaches maxShows and the ad
 * is ready. setConfig replaces the ad and schedules the first load after three seconds. Each later
 * failure or close schedules another load, and an open event resets the call count.
 */
package com.sytaDor.ads.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytaDor.ads.fullscreen.FullscreenAd;
import com.sytaDor.ads.fullscreen.InterstitialFullscreenAd;
import com.sytaDor.ads.fullscreen.StateListener;

public class InterstitialRetryController extends AdController {
    private FullscreenAd ad;

    private final StateListener eventListener = state -> onAdEvent(state);
    private String adUnitId;

    private int maxShows;
    private int count;

    private int retryCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryTask = this::load;

    public InterstitialRetryController(Context context) {
        super(context);
    }

    private void reset() {
        retryCount = 0;
        handler.removeCallbacks(retryTask);
        if (ad != null) {
            ad.setListener(null);
            ad = null;
        }
    }

    void createAd() {
        ad = new InterstitialFullscreenAd(context);
        ad.setListener(eventListener);
    }

    /**
     * Each attempt waits 3 s longer than the last, and retries stop after ten; a successful load
     * resets the count.
     */
    private void scheduleRetry() {
        retryCount++;
        if (retryCount > 10) {
            return;
        }
        long delay = retryCount * 3000L;
        handler.postDelayed(retryTask, delay);
    }

    private void onAdEvent(int state) {
        switch (state) {
            case 2: {
                retryCount = 0;
                break;
            }
            // Both a closed and a failed ad lead to a fresh load after the backoff delay.
            case 5:
            case 3: {
                scheduleRetry();
                break;
            }
            case 4: {
                count = 0;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void load() {
        FullscreenAd current = ad;
        if (current == null) {
            return;
        }
        if (maxShows > 0) {
            current.load(adUnitId);
        }
    }

    @Override
    public void showIfReady(Activity activity) {
        int max = maxShows;
        if (max <= 0) {
            return;
        }

        FullscreenAd current = ad;
        if (current == null) {
            return;
        }

        // The counter keeps growing while the ad is not ready, so every later call retries the
        // show until an open event zeroes it.
        count++;
        if (count < max) {
            return;
        }

        if (current.isReady()) {
            current.show(activity);
        }
    }

    public void setConfig(int maxShows, String adUnitId) {
        this.maxShows = maxShows;
        this.adUnitId = adUnitId;

        reset();

        if (maxShows > 0) {
            createAd();
            scheduleRetry();
        }
    }
}
