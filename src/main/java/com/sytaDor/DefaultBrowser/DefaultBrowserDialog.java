package com.sytaDor.DefaultBrowser;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sytaDor.R;

/**
 * Below API 29 there is no browser role to request: this dialog explains the choice and opens the
 * default-apps settings.
 */
public class DefaultBrowserDialog extends DialogFragment {

    /**
     * Cancel has no listener; it only dismisses the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.default_browser_title)
                .setMessage(R.string.default_browser_message)
                .setPositiveButton(R.string.default_browser_settings, (dialog, which) -> openSettings())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void openSettings() {
        // The default-apps screen exists from API 24; before that the main settings screen is used.
        String action = Build.VERSION.SDK_INT >= 24
                ? Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS
                : Settings.ACTION_SETTINGS;
        // Called from the positive button, while the fragment is still attached, so startActivity
        // can reach its host.
        startActivity(new Intent(action));
    }
}
