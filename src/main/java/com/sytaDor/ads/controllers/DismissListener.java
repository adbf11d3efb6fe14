/*
 * Signals that a showAd request ended, with or without an ad.
 */
package com.sytaDor.ads.controllers;

public interface DismissListener {
    void onDismissed();
}
