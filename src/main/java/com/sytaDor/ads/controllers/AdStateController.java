/*
 * Drives one fullscreen ad chosen by remote config and exposes its progress as LiveData.
 * onConfigChanged sets the ad type and max shows, keeps or replaces the ad, and replays a load
 * that was requested before an ad existed. The ad's integer events reach dispatchState through
 * eventListener and become AdState values for observers.
 */
package com.sytaDor.ads.controllers;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.sytaDor.ads.AdState;
import com.sytaDor.ads.fullscreen.FullscreenAd;
import com.sytaDor.ads.fullscreen.InterstitialFullscreenAd;
import com.sytaDor.ads.fullscreen.NoOpFullscreenAd;
import com.sytaDor.ads.fullscreen.AppOpenFullscreenAd;
import com.sytaDor.ads.fullscreen.StateListener;
import com.sytaDor.config.RemoteConfig;
import com.sytaDor.config.ShowConfig;

public class AdStateController extends AdController {
    private FullscreenAd ad;

    private final MutableLiveData<AdState> state = new MutableLiveData<>(AdState.IDLE);

    private final StateListener eventListener = event -> dispatchState(event);
    private String adUnitId;

    private int maxShows;
    private int adType;

    /**
     * Set by each load call and cleared only once the request has reached the ad, so
     * onConfigChanged can replay it.
     */
    private boolean loadPending;

    public AdStateController(Context context) {
        super(context);
    }

    private void releaseAd() {
        FullscreenAd current = ad;
        if (current != null) {
            // Detaching first stops a replaced ad from posting into this controller's state.
            current.setListener(null);
            ad = null;
        }
    }
    private void createAd(RemoteConfig config) {
        FullscreenAd instance;
        switch (adType) {
            case 1: {
                instance = new InterstitialFullscreenAd(context);
                adUnitId = config.admobConfig.interstitialUnit;
                break;
            }
            case 2: {
                instance = new AppOpenFullscreenAd(context);
                // The app-open ad uses the app-open unit, and onConfigChanged compares against the
                // same field.
                adUnitId = config.admobConfig.appOpenUnit;
                break;
            }
            default:
                instance = new NoOpFullscreenAd(context);
                break;
        }
        instance.setListener(eventListener);
        ad = instance;
        // The new ad starts idle, so load requests it even if the old one was loading or loaded.
        if (state.getValue() != AdState.IDLE) {
            state.setValue(AdState.IDLE);
        }
    }

    /**
     * Codes 1 to 5 map to LOADING, LOADED, FAILED, OPENED and CLOSED, and other codes are ignored.
     * postValue accepts calls from any thread.
     */
    private void dispatchState(int event) {
        switch (event) {
            case 1:
                this.state.postValue(AdState.LOADING);
                break;
            case 2:
                this.state.postValue(AdState.LOADED);
                break;
            case 3:
                this.state.postValue(AdState.FAILED);
                break;
            case 4:
                this.state.postValue(AdState.OPENED);
                break;
            case 5:
                this.state.postValue(AdState.CLOSED);
                break;
            default:
                break;
        }
    }

    @Override
    public int getMaxShows() {
        return maxShows;
    }

    @Override
    public LiveData<AdState> getState() {
        return this.state;
    }

    @Override
    public void load() {
        loadPending = true;

        // These early exits leave loadPending set, so a load asked for while shows are off, the
        // type is 0 or no ad exists is replayed when onConfigChanged builds an ad.
        if (maxShows <= 0) {
            return;
        }

        if (adType == 0) {
            return;
        }

        if (ad == null) {
            return;
        }

        switch (this.state.getValue()) {
            case IDLE:
            case CLOSED:
            case FAILED: {
                this.ad.load(adUnitId);
                break;
            }
            // An ad that is already loading or loaded is not requested again; re-posting its state
            // notifies observers anew.
            case LOADING: {
                this.state.postValue(AdState.LOADING);
                break;
            }
            case LOADED: {
                this.state.postValue(AdState.LOADED);
                break;
            }
        }

        loadPending = false;
    }

    @Override
    public void showIfReady(Activity activity) {
        if (this.ad != null && this.ad.isReady()) {
            this.ad.show(activity);
        }
    }

    /**
     * Example: OnAdStart 1 with the same interstitial unit returns early and keeps the ad.
     * Changing it to 2 releases that ad, builds an app-open ad, resets the state to IDLE and
     * reloads if a load was pending.
     */
    public void onConfigChanged(RemoteConfig config) {
        ShowConfig showConfig = config.showConfig;
        adType = showConfig.onAdStart;
        maxShows = showConfig.onAdStartOffset;
        // The current ad is left in place here, and load refuses to use it while maxShows is not
        // positive.
        if (maxShows <= 0) {
            return;
        }

        // Keeps the existing ad when its kind and unit are unchanged, so it is not reloaded for
        // nothing.
        if (adUnitId != null) {
            if (adType == 1 && ad instanceof InterstitialFullscreenAd && adUnitId.equals(config.admobConfig.interstitialUnit)) {
                return;
            }
            if (adType == 2 && ad instanceof AppOpenFullscreenAd && adUnitId.equals(config.admobConfig.appOpenUnit)) {
                return;
            }
            releaseAd();
        }
        createAd(config);
        if (loadPending) {
            load();
        }
    }
}
