/*
 * Keeps one tab's cached thumbnail in step with the WebView attached to it. Page events, refresh
 * and saveState copy the page title, scaled favicon and screenshot into the shared thumbnail and
 * mark it dirty; saveState then writes it to disk. With no WebView attached, from creation until
 * attach or after detach, updates do nothing.
 */
package com.sytaDor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sytaDor.R;
import com.sytaDor.Utils;

public class ThumbnailUpdater {

    private final TabThumbnail thumbnail;
    private final int tabId;
    private WebView webView;
    private int index;

    ThumbnailUpdater(Context context, ThumbnailCache cache, int tabId) {
        // Updaters created for the same tab id share one thumbnail object.
        thumbnail = cache.getOrCreate(tabId, context);
        this.tabId = tabId;
    }

    private void updateThumbnail() {
        if (webView == null) return;

        thumbnail.dirty = true;
        String title = webView.getTitle();
        // Title fallback order: page title, then the title derived from the URL, then the "new
        // tab" string formatted with the tab id.
        if (TextUtils.isEmpty(title)) {
            title = Utils.extractHost(webView.getUrl());
            if (TextUtils.isEmpty(title))
                title = webView.getResources().getString(R.string.new_tab, tabId);
        }
        thumbnail.title = title;

        // A null favicon or a failed capture keeps the previous image, so the card still shows the
        // last good content.
        Bitmap icon = ThumbnailCapture.scaleFavicon(webView.getFavicon());
        if (icon != null)
            thumbnail.favicon = icon;

        Bitmap screenshot = ThumbnailCapture.captureScaled(webView);
        if (screenshot != null)
            thumbnail.screenshot = screenshot;
    }

    public void detach() {
        webView = null;
    }

    public void onPageFinished() {
        updateThumbnail();
    }

    public void onPageUpdated() {
        updateThumbnail();
    }

    public void saveState(Bundle outState) {
        updateThumbnail();
        thumbnail.save();
    }

    public void attach(int index, WebView webView) {
        this.index = index;
        this.webView = webView;
    }

    void refresh() {
        updateThumbnail();
    }
}
