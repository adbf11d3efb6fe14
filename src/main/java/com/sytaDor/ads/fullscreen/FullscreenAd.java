package com.sytaDor.ads.fullscreen;

import android.app.Activity;
import android.content.Context;

/**
 * Abstraction for fullscreen ads.
 */
public abstract class FullscreenAd {

    protected Context context;
    protected StateListener listener;
    /**
     * Current ad state: 0 idle, 1 loading, 2 loaded, 3 failed, 4 opened, 5 closed.
     */
    protected int status;

    /**
     * New ads start idle (0), so the first load always issues a request.
     */
    public FullscreenAd(Context context) {
        this.context = context;
        status = 0;
    }

    /**
     * Returns if the fullscreen ad is ready to show.
     *
     * @return if the fullscreen ad is ready to show
     */
    public abstract boolean isReady();

    /**
     * Loads the fullscreen ad.
     *
     * @param adUnitId id of the ad unit
     */
    public abstract void load(String adUnitId);

    /**
     * Sets the state listener.
     *
     * @param listener the state listener
     */
    public abstract void setListener(StateListener listener);

    /**
     * Shows the fullscreen ad.
     *
     * @param activity the calling activity
     */
    public abstract void show(Activity activity);

    /**
     * Sets the current state and notifies the listener.
     *
     * @param status the current ad state
     */
    public void setStatus(int status) {
        // Status is stored before notifying, so a listener that reads status sees the new value.
        this.status = status;
        if (listener != null) {
            listener.onStateChanged(status);
        }
    }
}
