/*
 * Base activity that on each start either shows a pin-lock fragment when a pin is stored or, once
 * the start counter reaches the app-open ad limit, loads that ad and shows a loading state until
 * the ad opens, fails or closes, or the view model's timer fires. onCreate gets the view model and
 * ad controllers and reconnects a restored pin fragment, onStart picks the path, and
 * observeSession wires the two LiveData observers. Subclasses decide how setLoading shows the
 * spinner.
 */
package com.sytaDor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.Observer;

import com.sytaDor.ads.AdManager;
import com.sytaDor.ads.AdState;
import com.sytaDor.ads.controllers.AdController;
import com.sytaDor.pinlock.PinListener;
import com.sytaDor.pinlock.PinLockFragment;

abstract class BasePinActivity extends AppCompatActivity {

    /**
     * Observers are fields, so observeSession on every start registers the same instances with
     * LiveData instead of stacking new ones.
     */
    private final Observer<AdState> loadStateObserver = state -> handleLoadState(state);
    private final Observer<Boolean> lockObserver = locked -> handleLockChanged(locked);
    protected MainViewModel viewModel;
    protected AdController appOpenLoader;
    protected AdController interstitialLoader;
    private PinLockFragment pinFragment;
    private final PinListener pinListener = new PinListener() {
        @Override
        public void onLockDismissed() {
            removePinFragment();
        }

        @Override
        public void onWrongPin() {

        }
    };

    /**
     * LOADING shows the spinner, CLOSED and FAILED stop the timer and hide it, and OPENED resets
     * the start counter and stops the timer without touching the spinner.
     */
    private void handleLoadState(AdState state) {
        boolean isLoading = false;
        switch (state) {
            case LOADING:
                isLoading = true;
                break;
            case LOADED:
                // On load the app-open ad is shown at once, leaving the spinner state
                // unchanged.
                appOpenLoader.showIfReady(this);
                return;
            case OPENED:
                viewModel.resetStartAttempts();
                viewModel.stopTimer();
                return;
            case CLOSED:
            case FAILED:
                viewModel.stopTimer();
                break;
            default:
                return;
        }

        setLoading(isLoading);
    }

    private void handleLockChanged(Boolean locked) {
        // True arrives when the view model's timer runs out, so the spinner is hidden even if the
        // ad never reaches another state.
        if (locked) {
            setLoading(false);
        }
    }

    abstract void setLoading(boolean loading);

    void removePinFragment() {
        if (pinFragment == null) {
            return;
        }
        // Allowing state loss lets the removal run after onSaveInstanceState, and clearing the
        // listener afterwards keeps the detached fragment from calling back.
        this.getSupportFragmentManager().beginTransaction().remove(pinFragment).commitAllowingStateLoss();
        pinFragment.setListener(null);
        pinFragment = null;
    }

    void addPinFragment() {
        if (pinFragment != null) {
            return;
        }
        pinFragment = new PinLockFragment();
        pinFragment.setListener(pinListener);
        // The "pincode" tag is how onCreate finds this fragment again after the activity is
        // recreated.
        this.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, pinFragment, "pincode")
                .commitAllowingStateLoss();
    }

    public void observeSession() {
        setLoading(true);
        viewModel.getLockedLiveData().observe(this, lockObserver);
        viewModel.getState().observe(this, loadStateObserver);
        // The timer starts before the load so the wait limit covers the whole load.
        viewModel.startTimer();
        appOpenLoader.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventLogger.log("main activity created");
        // The Application-aware factory is needed because MainViewModel's constructor takes an
        // Application.
        ViewModelProvider.AndroidViewModelFactory model = new ViewModelProvider.AndroidViewModelFactory(getApplication());
        viewModel = new ViewModelProvider(this, model).get(MainViewModel.class);
        appOpenLoader = AdManager.getInstance().getAppOpenLoader();
        interstitialLoader = AdManager.getInstance().getInterstitialLoader();
        if (savedInstanceState != null) {
            pinFragment = (PinLockFragment) getSupportFragmentManager().findFragmentByTag("pincode");
            if (pinFragment != null) {
                pinFragment.setListener(pinListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventLogger.log("main activity destroyed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (viewModel.isLocked()) {
            setLoading(false);
            addPinFragment();
            return;
        }
        if (viewModel.recordStartAttempt()) {
            observeSession();
        } else {
            setLoading(false);
        }
    }

    @Override
    protected void onStop() {
        // Stopping the timer here keeps it from flagging a timeout while the activity is not
        // visible.
        viewModel.stopTimer();
        super.onStop();
    }
}
