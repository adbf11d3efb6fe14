/*
 * Binds a checkable progress button to a tunnel. A click first shows a rewarded ad and then
 * toggles the tunnel. The button mirrors the tunnel state, and its progress shows the remaining
 * time while the tunnel is up.
 */
package com.sytaDor;

import android.content.Intent;
import android.view.View;

import com.sytaDor.ads.AdManager;
import com.sytaDor.ads.controllers.AdController;

public class VpnSwitchPresenter implements View.OnClickListener, Runnable {
    public final CheckedProgressView button;
    public final WgTunnel model;
    private AdController rewardedLoader;

    public VpnSwitchPresenter(CheckedProgressView button, WgTunnel model) {
        this.button = button;
        this.model = model;
        rewardedLoader = AdManager.getInstance().getRewardedLoader();
        button.setOnClickListener(this);
        button.setMax(model.getTimeoutMillis());
        updateState();
    }

    private void updateState() {
        CheckedProgressView btn = this.button;
        int progress;
        switch (model.getState()) {
            case UP:
                // While the tunnel is up, this reposts run() each second, and run() calls back
                // here, so the progress keeps refreshing until the state leaves UP or stopTimer
                // runs.
                btn.postDelayed(this, 1000);
                btn.setChecked(true);
                progress = model.getRemainingMillis();
                break;
            case DOWN:
                btn.removeCallbacks(this);
                progress = 0;
                btn.setChecked(false);
                break;
            // Other states leave the button as it is.
            default:
                return;
        }
        btn.setProgress(progress);
    }

    public void stopTimer() {
        button.removeCallbacks(this);
    }

    public void onStateChanged() {
        updateState();
    }

    public void onProgressChanged() {
        updateState();
    }

    void toggleVpn() {
        CheckedProgressView btn = this.button;
        WgTunnel tunnel = this.model;
        if (btn.isChecked()) {
            tunnel.requestDown();
        } else {
            // A non-null intent is started for a result with request code 18653 instead of
            // bringing the tunnel up; failures, including finding no activity, are swallowed.
            Intent intent = tunnel.getVpnPrepareIntent();
            if (intent != null) {
                try {
                    Utils.findActivityFromView(btn).startActivityForResult(intent, 18653);
                } catch (Throwable ignore) {
                }
            } else {
                tunnel.requestUp();
            }
        }
    }

    @Override
    public void onClick(View view) {
        EventLogger.log("vpn button pressed");
        // toggleVpn runs as the callback passed to the ad loader's showAd, not directly.
        rewardedLoader.showAd(Utils.findActivityFromView(button), this::toggleVpn);
    }

    @Override
    public void run() {
        updateState();
    }
}
