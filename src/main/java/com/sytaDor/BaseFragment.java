package com.sytaDor;

import android.os.Bundle;

import androidx.activity.b_2;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    abstract public void onBackPressed();

    /**
     * Enabled at creation so back presses reach the fragment from the start.
     */
    protected final b_2 backPressCallback = new b_2(true) {
        @Override
        public void b() {
            onBackPressed();
        }
    };

    @Override
    public void G0(Bundle savedInstanceState) {
        super.G0(savedInstanceState);
        // Registering with the fragment as lifecycle owner lets the dispatcher drop the callback
        // when the fragment is destroyed.
        F1().c().a(this, backPressCallback);
    }

    @Override
    public void W0() {
        // Disabled while paused, so back presses fall through to other handlers.
        backPressCallback.f(false);
        super.W0();
    }

    @Override
    public void b1() {
        super.b1();
        backPressCallback.f(true);
    }

}
