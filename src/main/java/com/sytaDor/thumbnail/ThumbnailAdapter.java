/*
 * Shows the cache's thumbnails as cards in cache index order and gives every card the same
 * listener; binding a card also loads its saved data from disk.
 */
package com.sytaDor.thumbnail;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {

    private final ThumbnailCache thumbnails;
    private final CardListener listener;

    public ThumbnailAdapter(ThumbnailCache thumbnails, CardListener listener) {
        this.thumbnails = thumbnails;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ThumbnailViewHolder(parent.getContext(), listener);
    }

    @Override
    public int getItemCount() {
        // The count is read live from the cache, so each removal must be followed by a notify
        // call.
        return thumbnails.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        holder.bind(thumbnails.get(position));
    }

    public interface CardListener {

        void onCloseClicked(int position);

        void onCardPressed(int position);
    }
}
