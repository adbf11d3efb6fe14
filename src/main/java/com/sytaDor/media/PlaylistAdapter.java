/*
 * Feeds playlist rows and ad slots to the RecyclerView using the image adapter's scheme. addItem
 * may run on any thread: it appends under the lock, adds a null ad slot after every pageSize items
 * and posts run, which announces the pending range on the main thread. getItemCount hides rows
 * that have not been announced yet.
 */
package com.sytaDor.media;

import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<BaseViewHolder> implements Runnable {
    private final MediaFragment fragment;
    private final ArrayList<MediaResource> items;
    /**
     * The unannounced range: its start index, and below it a row count that includes ad slots. run
     * and clear both reset the count to zero.
     */
    private volatile int pendingStart;
    private volatile int pendingCount;
    private int pageSize;

    public PlaylistAdapter(MediaFragment fragment) {
        this.fragment = fragment;
        items = new ArrayList<>();
        pageSize = fragment.nativeBannerLoader.getAdCount();
    }

    /**
     * Clears resources, must be called from main thread
     */
    @MainThread
    public synchronized void clear() {
        items.clear();
        pendingStart = 0;
        pendingCount = 0;
        // Stops a queued run from announcing rows that no longer exist.
        fragment.handler.removeCallbacks(this);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        final MediaResource resource;
        synchronized (this) {
            resource = items.get(position);
        }
        holder.bind(resource);
    }

    @Override
    public synchronized int getItemViewType(int position) {
        MediaResource resource = items.get(position);
        // Null marks an ad slot, whose type 0 builds a NativeAdViewHolder; type 2 builds a
        // PlaylistViewHolder.
        return resource == null ? 0 : 2;
    }

    @Override
    public synchronized int getItemCount() {
        // Rows added on other threads count only once run() has announced them.
        return items.size() - pendingCount;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new NativeAdViewHolder(parent, fragment.nativeBannerLoader);
        }
        return new PlaylistViewHolder(parent, this);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttach();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetach();
    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onRecycle();
    }

    /**
     * Runs on main thread
     */
    @Override
    public synchronized void run() {
        // One run covers every add so far, so the remaining queued posts of this runnable are
        // dropped.
        fragment.handler.removeCallbacks(this);
        if (pendingCount > 0) {
            notifyItemRangeInserted(pendingStart, pendingCount);
            pendingCount = 0;
        }
    }

    /**
     * May be called from any thread
     */
    public synchronized void addItem(MediaResource resource) {
        items.add(resource);
        // With pageSize 2, the sizes 2, 5 and 8 match, so the ad slots sit at indices 2, 5 and 8.
        if (pageSize > 0 && items.size() % (pageSize + 1) == pageSize) {
            items.add(null);
        }

        if (pendingCount <= 0) {
            // Only the first add after run sets the start; lastIndexOf finds the item itself even
            // when an ad slot was just appended after it.
            pendingStart = items.lastIndexOf(resource);
        }
        // Counts every row from the start, so adding an item together with its ad slot raises the
        // count by two.
        pendingCount = items.size() - pendingStart;
        fragment.handler.post(this);
    }
}
