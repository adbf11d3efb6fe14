/*
 * Pairs loaded native ads with bound views for NativeBannerAd in arrival order. Each ad or view
 * fills the first slot missing that side, or else opens a new slot at the end. tryBind populates a
 * slot once both sides are present. Slots are only released all together, by clear.
 */
package com.sytaDor.ads.nativead;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.LinkedList;

class NativeAdSlots {

    private final NativeBannerAd owner;
    private final LinkedList<NativeSlot> slots = new LinkedList<>();

    NativeAdSlots(NativeBannerAd owner) {
        this.owner = owner;
    }

    private void releaseSlot(NativeSlot slot) {
        if (slot.view != null) {
            slot.view.destroy();
            slot.view = null;
        }

        if (slot.nativeAd != null) {
            slot.nativeAd.destroy();
            slot.nativeAd = null;
        }
    }

    private boolean containsView(NativeAdView view) {
        for (NativeSlot slot : slots) {
            if (slot.view == view) {
                return true;
            }
        }
        return false;
    }

    private void tryBind(NativeSlot slot) {
        // Once a slot is populated, later calls leave it alone; a slot is never re-paired.
        if (slot.bound) {
            return;
        }

        NativeAdView view = slot.view;
        if (view == null) {
            return;
        }

        NativeAd nativeAd = slot.nativeAd;
        if (nativeAd == null) {
            return;
        }

        slot.bound = true;
        owner.populateAdView(view, nativeAd);
    }

    /**
     * True when some view still waits for an ad.
     */
    boolean hasWaitingView() {
        for (NativeSlot slot : slots) {
            if (slot.view != null && slot.nativeAd == null) {
                return true;
            }
        }
        return false;
    }

    void clear() {
        for (NativeSlot slot : slots) {
            releaseSlot(slot);
        }
        slots.clear();
    }

    void offerAd(NativeAd nativeAd) {
        for (NativeSlot slot : slots) {
            // Example: views A and B are bound with no ads yet; the first ad fills A's slot and
            // the second fills B's. An ad arriving with no free slot opens a view-less slot that
            // the next new view takes.
            if (slot.nativeAd == null) {
                slot.nativeAd = nativeAd;
                tryBind(slot);
                return;
            }
        }

        slots.add(new NativeSlot(nativeAd));
    }


    void offerView(NativeAdView view) {
        // Views are compared by identity; binding the same view again is ignored, so it never
        // takes a second ad.
        if (containsView(view)) {
            return;
        }

        for (NativeSlot slot: slots) {
            if (slot.view == null) {
                slot.view = view;
                tryBind(slot);
                return;
            }
        }

        slots.add(new NativeSlot(view));
    }
}
