package com.sytaDor.DefaultBrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class DefaultBrowserChecker {

    /**
     * Whether a web link opens in this app without asking: the default handler of an https VIEW
     * intent belongs to this package.
     */
    public static boolean isDefaultBrowser(Context context) {
        // A bare https URI asks which activity handles web links in general.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no default chosen, the resolved activity is the system chooser, whose package
        // differs, so the result is false.
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }
}
