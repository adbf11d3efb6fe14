package com.sytaDor.ads.fullscreen;

/**
 * Listener for ad status changes.
 */
public interface StateListener {
    /**
     * Called when the ad state is changed.
     *
     * @param state the new state
     */
    void onStateChanged(int state);
}
