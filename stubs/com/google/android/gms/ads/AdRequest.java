// Stand-in for Google Mobile Ads (not served here): AdRequest, a request that carries no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
