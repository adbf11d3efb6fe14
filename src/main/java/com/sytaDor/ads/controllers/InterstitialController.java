/*
 * Shows an interstitial on every Nth showAd call, where N is the configured frequency, and keeps
 * an ad loading in the background. setConfig replaces the ad and schedules its first load. Ad
 * events then reset the retry count when an ad loads, reload after a failure or close, and zero
 * the call count when an ad opens. showAd releases the caller's DismissListener at once when
 * nothing is shown, or on the shown ad's close event.
 */
package com.sytaDor.ads.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytaDor.ads.fullscreen.FullscreenAd;
import com.sytaDor.ads.fullscreen.InterstitialFullscreenAd;
import com.sytaDor.ads.fullscreen.StateListener;

public class InterstitialController extends AdController {
    private FullscreenAd ad;

    private final StateListener adEventListener = state -> onAdEvent(state);
    private String adUnitId;
    private DismissListener dismissListener;

    private int frequency;
    private int eventCount;

    private int retryCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryTask = this::load;

    public InterstitialController(Context context) {
        super(context);
    }

    /**
     * The listener is cleared after it is called, so each caller is released only once.
     */
    private void notifyDismissed() {
        if (dismissListener != null) {
            dismissListener.onDismissed();
            dismissListener = null;
        }
    }


    private void reset() {
        retryCount = 0;
        handler.removeCallbacks(retryTask);
        if (ad != null) {
            ad.setListener(null);
            ad = null;
        }
    }


    /**
     * The nth retry waits n times 3 s, giving 3 s, 6 s and so on up to 30 s. An eleventh attempt
     * schedules nothing until setConfig or a successful load resets the count.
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
            // A close releases the waiting caller, then falls through to load the next ad.
            case 5: {
                notifyDismissed();
                // fallthrough
            }
            case 3: {
                scheduleRetry();
                break;
            }
            case 4: {
                eventCount = 0;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void load() {
        if (frequency <= 0) {
            return;
        }
        FullscreenAd current = ad;
        if (current == null) {
            return;
        }
        current.load(adUnitId);
    }

    @Override
    public void showAd(Activity activity, DismissListener listener) {
        dismissListener = listener;

        int freq = frequency;
        if (freq <= 0) {
            notifyDismissed();
            return;
        }
        FullscreenAd current = ad;
        if (current == null) {
            notifyDismissed();
            return;
        }

        eventCount++;
        // Example with frequency 3: calls one and two return at once. Call three shows the ad if
        // it is ready; if not, the count stays at 3 or more, so each later call tries again until
        // an open event zeroes it.
        if (eventCount < freq) {
            notifyDismissed();
            return;
        }

        if (!current.isReady()) {
            notifyDismissed();
            return;
        }
        ad.show(activity);
    }

    void createAd() {
        ad = new InterstitialFullscreenAd(context);
        ad.setListener(adEventListener);
    }

    public void setConfig(int frequency, String adUnitId) {
        this.frequency = frequency;
        this.adUnitId = adUnitId;

        // Drops the old ad and any pending retry before switching to the new unit, so stale
        // callbacks cannot reach this controller; a caller still waiting on the old ad is
        // released first, as its close event can no longer arrive.
        notifyDismissed();
        reset();

        if (frequency > 0) {
            createAd();
            scheduleRetry();
        }
    }
}
