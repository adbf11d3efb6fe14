/*
 * Base for every list row: adapters pass each row's item to bind, null for ad slots, and forward
 * window attach, detach and recycle events to these hooks, which do nothing here.
 */
package com.sytaDor.media;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    void bind(MediaResource resource) {
        // Empty
    }

    public void onAttach() {
        // Empty
    }

    public void onDetach() {
        // Empty
    }

    public void onRecycle() {
        // Empty
    }
}
