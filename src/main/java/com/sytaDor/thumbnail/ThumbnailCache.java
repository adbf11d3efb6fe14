/*
 * Owns the thumbnails for all tabs. Entries are created on demand by tab id, each bound to a file
 * named after that id, and removing or clearing entries recycles their bitmaps.
 */
package com.sytaDor.thumbnail;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;

/**
 * Thumbnails keyed by tab id. get and remove use the dense SparseArray index, while
 * getOrCreate uses the key; the two match only while keys are 0..n-1 with no gaps.
 */
public class ThumbnailCache {

    private final SparseArray<TabThumbnail> thumbnails;

    ThumbnailCache() {
        thumbnails = new SparseArray<>();
    }

    /**
     * Recycled bitmaps can no longer be drawn, so they are nulled here; a thumbnail removed from
     * the cache is left with no title or images.
     */
    private void recycleThumbnail(TabThumbnail thumbnail) {
        if (thumbnail == null) return;
        thumbnail.title = null;
        if (thumbnail.favicon != null) {
            thumbnail.favicon.recycle();
            thumbnail.favicon = null;
        }
        if (thumbnail.screenshot != null) {
            thumbnail.screenshot.recycle();
            thumbnail.screenshot = null;
        }
    }

    public void clear() {
        for (int i = 0; i < thumbnails.size(); i++)
            recycleThumbnail(thumbnails.valueAt(i));

        thumbnails.clear();
    }

    public TabThumbnail get(int index) {
        return thumbnails.valueAt(index);
    }

    public TabThumbnail getOrCreate(int tabId, Context context) {
        TabThumbnail thumbnail = thumbnails.get(tabId);
        if (thumbnail == null) {
            // For tab id 3 the file is cacheDir/thumbnail3, so a tab id reused later finds the
            // file saved before.
            thumbnail = new TabThumbnail(new File(context.getCacheDir(), "thumbnail" + tabId));
            thumbnails.put(tabId, thumbnail);
        }
        return thumbnail;
    }

    public void remove(int index) {
        recycleThumbnail(thumbnails.valueAt(index));
        thumbnails.removeAt(index);
    }

    public int size() {
        return thumbnails.size();
    }
}
