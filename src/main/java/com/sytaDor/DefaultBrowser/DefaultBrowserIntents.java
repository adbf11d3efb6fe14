package com.sytaDor.DefaultBrowser;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;

import androidx.annotation.RequiresApi;

public class DefaultBrowserIntents {

    /**
     * Identifies the role request when its result comes back to onActivityResult.
     */
    private static final int REQUEST_CODE = 18654;

    /**
     * Asks the system to give this app the browser role; the answer comes back to the activity's
     * onActivityResult.
     */
    @RequiresApi(29)
    public static void requestDefaultBrowser(Activity activity) {
        // RoleManager exists only from API 29, hence the RequiresApi on this method.
        RoleManager roleManager = activity.getSystemService(RoleManager.class);
        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * True when the result is the answer to requestDefaultBrowser, which needs nothing more: the
     * next check asks the package manager again.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // The result code is not read, so both a granted and a declined request are consumed here.
        return requestCode == REQUEST_CODE;
    }
}
