/*
 * Base for native ad loaders holding the context; destroy does nothing and getAdCount returns 0
 * unless overridden.
 */
package com.sytaDor.ads.nativead;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAdView;

public abstract class NativeAdBase {

    protected final Context context;

    public NativeAdBase(Context context) {
        this.context = context;
    }

    public void destroy() {

    }

    public int getAdCount() {
        return 0;
    }

    public abstract void bindView(NativeAdView view);
}
