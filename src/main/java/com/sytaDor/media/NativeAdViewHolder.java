/*
 * Displays a native ad in the null slots the adapters insert between items. The inflated layout
 * root is cast to NativeAdView, and the loader fills it each time the row is attached to the
 * window rather than when it is bound, because the slot has no resource to bind.
 */
package com.sytaDor.media;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.sytaDor.R;
import com.sytaDor.ads.nativead.NativeAdBase;

public class NativeAdViewHolder extends BaseViewHolder {
    private final NativeAdBase nativeBannerLoader;

    public NativeAdViewHolder(@NonNull ViewGroup parent, NativeAdBase nativeBannerLoader) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.nativead_item_layout, parent, false));
        this.nativeBannerLoader = nativeBannerLoader;
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // This runs on every reattach, so a row scrolled back into view is filled again.
        nativeBannerLoader.bindView((NativeAdView) itemView);
    }

    @Override
    void bind(MediaResource resource) {
        super.bind(resource);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
    }
}
