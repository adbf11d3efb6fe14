/*
 * Base for the ad controllers: only load is required, and the other members default to no shows, a
 * null state and doing nothing, so subclasses override what they support.
 */
package com.sytaDor.ads.controllers;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LiveData;

import com.sytaDor.ads.AdState;

public abstract class AdController {
    protected final Context context;

    public AdController(Context context) {
        this.context = context;
    }

    public int getMaxShows() {
        return 0;
    }

    public LiveData<AdState> getState() {
        return null;
    }

    public abstract void load();

    public void showIfReady(Activity activity) {

    }
    public void showAd(Activity activity, DismissListener listener) {

    }
}
