// Stand-in for Google Mobile Ads (not served here): MobileAds, the SDK entry point. It contacts
// no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize");
    }
}
