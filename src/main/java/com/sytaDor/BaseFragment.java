/*
 * Base for fragments that take back presses: each registers a callback with the host activity's
 * dispatcher in onCreate, keeps it enabled only between onResume and onPause, and routes presses
 * to the subclass's onBackPressed.
 */
package com.sytaDor;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    abstract public void onBackPressed();

    protected final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this as owner ties the callback to the fragment's lifecycle, so the dispatcher
        // drops it once the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onPause() {
        backPressCallback.setEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        backPressCallback.setEnabled(true);
    }

}
