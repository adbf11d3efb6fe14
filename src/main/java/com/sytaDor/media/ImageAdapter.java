/*
 * Feeds image rows and ad slots to a RecyclerView, accepting items from any thread but telling the
 * view about them only on the main thread. addItem appends under the adapter's lock and inserts a
 * null ad slot after every pageSize items. It records the range not yet announced in pendingStart
 * and pendingCount, then posts run to the fragment's main-thread handler. run announces that range
 * in one insert notification; until then getItemCount hides those rows, so the view never sees a
 * count it was not told about. The Glide request builders are created lazily and shared by all
 * image holders.
 */
package com.sytaDor.media;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.svg.SvgSoftwareLayerSetter;
import com.sytaDor.R;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<BaseViewHolder> implements Runnable {
    private final MediaFragment fragment;
    private final ArrayList<MediaResource> items;
    private RequestBuilder<Drawable> drawableRequest;
    private RequestManager requestManager;
    private RequestBuilder<PictureDrawable> svgRequest;
    /**
     * First index of the rows added but not yet announced by run; it only has meaning while
     * pendingCount is above zero.
     */
    private volatile int pendingStart;
    /**
     * Number of unannounced rows at the end of items. It is read and written under the adapter's
     * lock, so addItem, run and getItemCount see one consistent value.
     */
    private volatile int pendingCount;
    /**
     * Read once from the ad loader. Every pageSize items are followed by one null ad slot, and
     * zero or less turns ad slots off.
     */
    private int pageSize;

    public ImageAdapter(MediaFragment fragment) {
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
        // Drops a queued run so it cannot announce rows that were just removed.
        fragment.handler.removeCallbacks(this);
        notifyDataSetChanged();
    }

    @NonNull
    public RequestBuilder<Drawable> getDrawableRequest() {
        if (drawableRequest == null) {
            if (requestManager == null) {
                // Glide.with(fragment) ties the loads to the fragment's lifecycle; both request
                // builders share this manager.
                requestManager = Glide.with(fragment);
            }
            // Built once and reused by every image holder, which only adds its own URL with
            // load().
            drawableRequest = requestManager.asDrawable().placeholder(R.drawable.image_placeholder).error(R.drawable.image_error);
        }
        return drawableRequest;
    }

    @NonNull
    public RequestBuilder<PictureDrawable> getSvgRequest() {
        if (svgRequest == null) {
            if (requestManager == null) {
                requestManager = Glide.with(fragment);
            }
            svgRequest = requestManager.as(PictureDrawable.class)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_error)
                    .listener(new SvgSoftwareLayerSetter());
        }
        return svgRequest;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        final MediaResource resource;
        // Only the lookup is locked, because addItem may be growing the list on another thread;
        // binding touches views and stays outside the lock.
        synchronized (this) {
            resource = items.get(position);
        }
        holder.bind(resource);
    }

    @Override
    public synchronized int getItemViewType(int position) {
        MediaResource resource = items.get(position);
        // Null entries are the ad slots added by addItem. Type 0 makes onCreateViewHolder build a
        // NativeAdViewHolder, and type 1 builds an ImageViewHolder.
        return resource == null ? 0 : 1;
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
        return new ImageViewHolder(parent, this);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // NativeAdViewHolder fills its ad in this attach hook rather than in bind.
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
        // addItem posts this once per item, but one run announces the whole batch, so the
        // remaining queued copies are dropped.
        fragment.handler.removeCallbacks(this);
        if (pendingCount > 0) {
            // With pageSize 3 on an empty list, adding A, B and C gives items [A, B, C, null],
            // pendingStart 0 and pendingCount 4. This call announces rows 0 to 3 at once, and
            // getItemCount goes from 0 to 4.
            notifyItemRangeInserted(pendingStart, pendingCount);
            pendingCount = 0;
        }
    }

    /**
     * May be called from any thread
     */
    public synchronized void addItem(MediaResource resource) {
        items.add(resource);
        // The size modulo pageSize + 1 equals pageSize right after each pageSize-th item, so with
        // pageSize 3 the ad slots land at indices 3, 7 and 11.
        if (pageSize > 0 && items.size() % (pageSize + 1) == pageSize) {
            items.add(null);
        }

        if (pendingCount <= 0) {
            // Only the first add of a batch fixes the start: the index of the item just added, even
            // when an ad slot was appended after it.
            pendingStart = items.lastIndexOf(resource);
        }
        // Counts rows, so an ad slot appended with an item is announced with it.
        pendingCount = items.size() - pendingStart;
        // The count is read only when run executes, so several quick adds before it runs produce a
        // single insert notification.
        fragment.handler.post(this);
    }
}
