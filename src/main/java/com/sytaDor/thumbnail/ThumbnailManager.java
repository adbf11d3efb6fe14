/*
 * Single shared hub between the tab UI and the thumbnails. It owns the cache, reads the selected
 * position from the registered TabLayout, and forwards select and remove requests to the
 * registered TabActionListener. Updaters are kept as weak keys, so refreshAll reaches only those
 * still referenced elsewhere. reset drops the cache contents and both registrations.
 */
package com.sytaDor.thumbnail;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

import java.util.WeakHashMap;

public class ThumbnailManager {

    private static final ThumbnailManager INSTANCE = new ThumbnailManager();
    private final ThumbnailCache thumbnails = new ThumbnailCache();
    private final WeakHashMap<ThumbnailUpdater, Object> updaters = new WeakHashMap<>();
    private TabLayout tabLayout;
    private TabActionListener listener;

    private ThumbnailManager() {
    }

    public static ThumbnailManager getInstance() {
        return INSTANCE;
    }

    private void removeThumbnail(int position, boolean notify) {
        try {
            // The listener hears of the removal before the cache entry goes; if it throws, the
            // entry stays and the exception is swallowed.
            if (listener != null && notify) listener.onTabRemoved(position);
            thumbnails.remove(position);
        } catch (Exception ignored) {
        }
    }

    public int getSelectedPosition() {
        // Returns -1 while no TabLayout is registered, such as after reset.
        return tabLayout != null ? tabLayout.getSelectedTabPosition() : -1;
    }

    public ThumbnailCache getThumbnails() {
        return thumbnails;
    }

    public ThumbnailUpdater createUpdater(Context context, int tabId) {
        ThumbnailUpdater updater = new ThumbnailUpdater(context, thumbnails, tabId);
        updaters.put(updater, null);
        return updater;
    }

    public void reset() {
        thumbnails.clear();
        listener = null;
        tabLayout = null;
    }

    public void removeSilently(int position) {
        removeThumbnail(position, false);
    }

    public void removeAndNotify(int position) {
        removeThumbnail(position, true);
    }

    public void selectTab(int position) {
        if (listener != null) listener.onTabSelected(position);
    }

    public void setListener(TabActionListener listener) {
        this.listener = listener;
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    public void refreshAll() {
        for (ThumbnailUpdater u : updaters.keySet())
            u.refresh();
    }
}
