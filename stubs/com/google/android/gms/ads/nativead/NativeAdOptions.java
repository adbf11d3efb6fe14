// Stand-in for Google Mobile Ads (not served here): NativeAdOptions, with no options set.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {

    NativeAdOptions() {
    }

    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
