package com.sytaDor.media;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.k;
import com.bumptech.glide.l;

import java.util.ArrayList;

/**
 * Backs the image and video tabs. Items are appended from any thread, and notifications are
 * batched onto the main handler by posting this Runnable.
 */
public class ImageAdapter extends RecyclerView.g<BaseViewHolder> implements Runnable {
    private final MediaFragment fragment;
    private final ArrayList<MediaResource> items;
    private k<Drawable> drawableRequest;
    private l requestManager;
    private k<PictureDrawable> svgRequest;
    private volatile int pendingStart;
    private volatile int pendingCount;
    /**
     * Number of media items between native ad slots; zero or less means no ad rows are inserted.
     */
    private int pageSize;

    public ImageAdapter(MediaFragment fragment) {
        this.fragment = fragment;
        items = new ArrayList<>();
        pageSize = fragment.adManager.getAdCount();
    }

    /**
     * Clears resources, must be called from main thread
     */
    @MainThread
    public synchronized void clear() {
        items.clear();
        pendingStart = 0;
        pendingCount = 0;
        // Drops any batched notification still queued so it cannot report a range that no longer
        // exists.
        fragment.handler.removeCallbacks(this);
        j();
    }

    @NonNull
    public k<Drawable> getDrawableRequest() {
        if (drawableRequest == null) {
            if (requestManager == null) {
                requestManager = com.bumptech.glide.c_2.u(fragment);
            }
            drawableRequest = requestManager.m().h(2131230927).V(2131231036);
        }
        return drawableRequest;
    }

    @NonNull
    public k<PictureDrawable> getSvgRequest() {
        if (svgRequest == null) {
            if (requestManager == null) {
                requestManager = com.bumptech.glide.c_2.u(fragment);
            }
            svgRequest = requestManager.k(PictureDrawable.class)
                    .h(2131230927)
                    .V(2131231036)
                    .w0(new com.bumptech.glide.svg.f_2());
        }
        return svgRequest;
    }

    @Override
    public void o(@NonNull BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int g(int position) {
        MediaResource resource = items.get(position);
        // A null entry marks an ad slot: type 0 creates a NativeAdViewHolder, anything else an
        // ImageViewHolder.
        return resource == null ? 0 : 1;
    }

    @Override
    public int e() {
        return items.size();
    }

    @NonNull
    @Override
    public BaseViewHolder q(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new NativeAdViewHolder(parent, fragment.adManager);
        }
        return new ImageViewHolder(parent, this);
    }

    @Override
    public void t(@NonNull BaseViewHolder holder) {
        super.t(holder);
        holder.onAttach();
    }

    @Override
    public void u(@NonNull BaseViewHolder holder) {
        super.u(holder);
        holder.onDetach();
    }

    @Override
    public void v(@NonNull BaseViewHolder holder) {
        super.v(holder);
        holder.onRecycle();
    }

    /**
     * Runs on main thread
     */
    @Override
    public synchronized void run() {
        // Several posts may be queued for one batch; removing them makes the later runs no-ops
        // instead of repeating the notification.
        fragment.handler.removeCallbacks(this);
        if (pendingCount > 0) {
            // Announces one contiguous range, from the first index added since the last flush up
            // to the current end.
            l(pendingStart, pendingCount);
            pendingCount = 0;
        }
    }

    /**
     * May be called from any thread
     */
    public synchronized void addItem(MediaResource resource) {
        items.add(resource);
        // After every pageSize items a null ad slot follows; with pageSize 3, the list runs
        // A,B,C,null,D,E,F,null.
        if (pageSize > 0 && items.size() % pageSize == 0) {
            items.add(null);
        }

        if (pendingCount <= 0) {
            // Only the first add of a batch fixes the start. When an ad slot was appended, that
            // start is the ad's index and the media item just before it falls outside the range.
            pendingStart = items.size() - 1;
        }
        // Counts add calls, not rows, so an add that also appended an ad slot still counts as one.
        pendingCount++;
        fragment.handler.post(this);
    }
}
