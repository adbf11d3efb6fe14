package com.sytaDor;

import android.app.Application;

import com.sytaDor.ads.AdManager;

public class App extends Application {

    /**
     * Created when the class loads, before onCreate runs.
     */
    public static HttpClient httpClient = HttpClient.create();

    /**
     * The VPN tunnel; its WireGuard config is the asset named after it.
     */
    public static WgTunnel tunnel;

    /**
     * Set once the start-up prompts have been handled in this process.
     */
    public boolean startupHandled;

    @Override
    public void onCreate() {
        super.onCreate();

        AppPreferences prefs = new AppPreferences(this);
        // The uid is written only for a new user, so later launches keep the same one.
        if (prefs.isNewUser()) {
            prefs.setUid(Utils.randomUuid());
        }

        Analytics.init(this);
        AdManager.initialize(this);
        DrawableHelper.loadDefaultIcon(this);

        // Created on every process start; "wgvpn" names the tunnel and its config asset.
        tunnel = new WgTunnel(this, "wgvpn");
        tunnel.initBackend();
    }
}
