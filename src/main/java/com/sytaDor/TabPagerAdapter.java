/*
 * Holds the list of browser tabs behind a ViewPager2, one TabFragment per tab, and uses each tab's
 * integer id as its stable item id. New ids come from a counter that only grows, and tabs are only
 * appended or removed, so the list stays sorted by id; the binary-search lookups rely on that
 * order. Each TabItem keeps its URL and icon and pushes a title and the icon to an attached
 * TabLayout tab. saveState writes ids and URLs to a Bundle as two parallel arrays, and
 * restoreState reads them back in the same order.
 */
package com.sytaDor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.sytaDor.thumbnail.ThumbnailCache;
import com.sytaDor.thumbnail.ThumbnailManager;

import java.util.ArrayList;
import java.util.Collections;

public class TabPagerAdapter extends FragmentStateAdapter {
    public static String DEFAULT_URL = "https://www.google.com/";

    private final ArrayList<TabItem> tabs;

    /**
     * Last id handed out; it is pre-incremented before use, so the constructor's first tab gets id
     * 1.
     */
    private int nextTabId;
    private final Context appContext;

    public TabPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        appContext = fragmentActivity.getApplicationContext();
        tabs = new ArrayList<>();
        TabItem tabItem = new TabItem(++nextTabId);
        tabItem.setUrl(DEFAULT_URL);
        tabs.add(tabItem);
    }

    /**
     * Appends a tab and returns its position, which equals the old size; with 2 tabs, the new one
     * lands at position 2.
     */
    public int addTab(String url) {
        int next = tabs.size();
        TabItem tabItem = new TabItem(++nextTabId);
        tabItem.setUrl(TextUtils.isEmpty(url) ? DEFAULT_URL : url);
        tabs.add(tabItem);
        notifyItemInserted(next);
        return next;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Tab ids double as item ids, so the adapter keeps a fragment only while a tab with that
        // id is still in the sorted list.
        return Collections.binarySearch(tabs, (int) itemId) >= 0;
    }

    @Override
    public TabFragment createFragment(int position) {
        return TabFragment.newInstance(tabs.get(position).tabId);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public long getItemId(int position) {
        return tabs.get(position).tabId;
    }

    public TabItem getTab(int position) {
        return tabs.get(position);
    }

    public TabItem findTabById(int tabId) {
        // Throws IndexOutOfBoundsException when no tab has this id, because binarySearch then
        // returns a negative insertion point.
        return tabs.get(Collections.binarySearch(tabs, tabId));
    }

    public int getTabPosition(long itemId) {
        return Collections.binarySearch(tabs, (int) itemId);
    }

    public boolean removeTab(int position) {
        if (position < 0)
            return false;
        int size = tabs.size();
        if (size <= 0 || size <= position)
            return false;
        tabs.remove(position);
        notifyItemRemoved(position);
        return true;
    }

    public void restoreState(Bundle savedState) {
        int[] idArray = savedState.getIntArray("ViewPagerAdapter.IDs");
        String[] urlArray = savedState.getStringArray("ViewPagerAdapter.URLs");

        // A missing or empty id array leaves the current tabs, such as the constructor's default
        // tab, in place.
        if (idArray == null)
            return;
        int count = idArray.length;
        if (count < 1)
            return;

        ThumbnailCache cache = ThumbnailManager.getInstance().getThumbnails();

        int id = 0;
        tabs.clear();
        tabs.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            int tabId = idArray[i];
            if (tabId > id)
                id = tabId;
            TabItem tabItem = new TabItem(tabId);
            // URLs are read at the same index, so the URL array must be at least as long as the id
            // array.
            tabItem.setUrl(urlArray[i]);
            tabs.add(tabItem);
            cache.getOrCreate(tabId, appContext);
        }
        // With restored ids 1, 3 and 4 this sets 5, and addTab pre-increments, so the next new tab
        // gets id 6.
        nextTabId = id + 1;
        notifyDataSetChanged();
    }

    public void saveState(Bundle bundle) {
        int count = tabs.size();
        int[] idArray = new int[count];
        String[] urlArray = new String[count];
        for (int i = 0; i < count; i++) {
            TabItem tabItem = tabs.get(i);
            idArray[i] = tabItem.tabId;
            urlArray[i] = tabItem.url;
        }
        bundle.putIntArray("ViewPagerAdapter.IDs", idArray);
        bundle.putStringArray("ViewPagerAdapter.URLs", urlArray);
    }

    /**
     * Compares against a bare Integer id, so Collections.binarySearch can search the tab list by
     * id directly.
     */
    public static final class TabItem implements Comparable<Integer> {
        Drawable icon;
        TabLayout.Tab tab;

        public final int tabId;

        String url;

        TabItem(int tabId) {
            this.tabId = tabId;
            icon = DrawableHelper.toDrawable(null, null);
        }

        private void updateTitle() {
            if (tab != null) {
                String title;
                if (TextUtils.isEmpty(url))
                    title = tab.view.getResources().getString(R.string.new_tab, tabId);
                else
                    title = Utils.extractHost(url);
                tab.setText(title);
            }
        }

        @Override
        public int compareTo(Integer o) {
            return tabId - o;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
            if (tab != null) {
                tab.setIcon(icon);
            }
        }

        /**
         * Copies the stored icon and current title onto the new tab; passing null detaches it, and
         * after that setIcon and setUrl only update the fields.
         */
        public void attachTabView(TabLayout.Tab tab) {
            this.tab = tab;
            if (tab != null) {
                tab.setIcon(icon);
            }
            updateTitle();
        }

        public void setUrl(String url) {
            this.url = url;
            updateTitle();
        }
    }
}
