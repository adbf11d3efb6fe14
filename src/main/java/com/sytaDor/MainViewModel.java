/*
 * Backs the start-up ad flow. On creation it applies remote config, from storage when one is saved
 * and then refreshed over the network, or after the install-referrer step when none is stored,
 * setting the lock timer's wait and handing the config to AdManager. It exposes the app-open
 * controller's ad state, a locked flag the timer sets on timeout, whether a pin is stored, and a
 * start counter in AppPreferences that decides when BasePinActivity tries the ad.
 */
package com.sytaDor;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.sytaDor.ads.AdManager;
import com.sytaDor.ads.AdState;
import com.sytaDor.ads.controllers.AdController;
import com.sytaDor.config.ConfigFetcher;
import com.sytaDor.config.InstallReferrerFetcher;
import com.sytaDor.config.RemoteConfig;

import com.google.gson.GsonBuilder;

public class MainViewModel extends AndroidViewModel {

    /**
     * One-shot timeout on the main looper: running makes start a no-op while armed and stop a
     * no-op when idle, and firing posts true to lockedLiveData.
     */
    class LockTimer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int timeoutSeconds;
        private boolean running;

        private void onTimeout() {
            running = false;
            lockedLiveData.postValue(true);
        }

        private final Runnable timeoutTask = () -> onTimeout();

        void setTimeout(int seconds) {
            timeoutSeconds = seconds;
        }

        void start() {
            if (running)
                return;
            running = true;
            // Uses the wait set last before start, e.g. 8 s becomes 8000 ms; before any config is
            // applied, timeoutSeconds is 0 and the task runs on the next looper pass.
            handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
        }

        void stop() {
            if (!running)
                return;
            running = false;
            handler.removeCallbacks(timeoutTask);
        }
    }

    private final LockTimer timer;
    private final LiveData<AdState> stateLiveData;
    private final AdController appOpenLoader;
    private final ConfigFetcher configFetcher;
    private final MutableLiveData<Boolean> lockedLiveData;
    private final AppPreferences prefs;

    public MainViewModel(Application app) {
        super(app);
        this.prefs = new AppPreferences(this.getApplication());
        this.timer = new LockTimer();
        this.configFetcher = new ConfigFetcher(this.prefs);
        this.appOpenLoader = AdManager.getInstance().getAppOpenLoader();
        this.stateLiveData = this.appOpenLoader.getState();
        this.lockedLiveData = new MutableLiveData<>();
        // init runs last because it uses prefs, timer and configFetcher, which are assigned above.
        init();
    }

    private void startSync() {
        new InstallReferrerFetcher(this.getApplication(), this.prefs, () -> onSettingsReady());
    }


    private void onSettingsReady() {
        // Device info goes into the shared interceptor before the config fetch, so requests
        // through App.httpClient from then on carry the stored values.
        App.httpClient.applyDeviceInfo(this.prefs);
        this.configFetcher.fetch(() -> loadConfigFromStorage());
    }

    private void applyConfig(RemoteConfig config) {
        this.timer.setTimeout(config.showConfig.startAdMaxWaitingTime);
        AdManager.update(config);
    }

    private void init() {
        if (this.prefs.hasConfig()) {
            restoreAndSync();
        } else {
            startSync();
        }
    }

    /**
     * The fetch callbacks re-read the JSON from prefs rather than receiving a config, so fetched
     * and stored config take the same path into applyConfig.
     */
    private void loadConfigFromStorage() {
        final String json = this.prefs.getConfig();
        final RemoteConfig config = new GsonBuilder().create().fromJson(json, RemoteConfig.class);
        applyConfig(config);
    }

    private void restoreAndSync() {
        App.httpClient.applyDeviceInfo(this.prefs);
        // Stored config is applied at once, so the timer and ads have settings before the network
        // fetch completes and applies its result.
        loadConfigFromStorage();
        this.configFetcher.fetch(() -> loadConfigFromStorage());
    }

    public void resetStartAttempts() {
        this.prefs.setAppStartAttempt(0);
    }

    public LiveData<AdState> getState() {
        return this.stateLiveData;
    }

    public boolean isLocked() {
        // Pin-based lock, separate from lockedLiveData, which only the timer sets.
        return this.prefs.hasPinCode();
    }

    public boolean recordStartAttempt() {
        final int maxAttempts = this.appOpenLoader.getMaxShows();
        // When no shows are allowed, returns false without touching the counter.
        if (maxAttempts <= 0)
            return false;
        int attempt = this.prefs.getAppStartAttempt() + 1;
        this.prefs.setAppStartAttempt(attempt);
        // Counter persists across starts, e.g. with a limit of 3 the third start returns true
        // until resetStartAttempts.
        return (attempt >= maxAttempts);
    }

    public LiveData<Boolean> getLockedLiveData() {
        return this.lockedLiveData;
    }

    public void startTimer() {
        this.timer.start();
    }

    public void stopTimer() {
        this.timer.stop();
    }
}
