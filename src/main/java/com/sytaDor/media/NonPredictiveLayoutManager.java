/*
 * A LinearLayoutManager that reports no support for predictive item animations, so RecyclerView
 * skips the pre-layout pass they need.
 */
package com.sytaDor.media;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

class NonPredictiveLayoutManager extends LinearLayoutManager {
    public NonPredictiveLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
