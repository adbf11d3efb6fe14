/*
 * Shows one image row: its URL, its normalized MIME type and a Glide thumbnail, with Share and
 * Download offered both as buttons and in a long-press context menu. bind stores the item, and
 * every later action reads it. Button clicks and menu picks both pass an id to handleAction, so
 * the menu items and buttons must share the ids R.id.share and R.id.download. Downloads go through
 * the system DownloadManager and carry the same request headers as the thumbnail load.
 */
package com.sytaDor.media;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.sytaDor.Utils;
import com.sytaDor.R;

import java.util.Map;

public class ImageViewHolder extends BaseViewHolder implements View.OnCreateContextMenuListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener {

    private final ImageView thumbnail;
    private final TextView urlView;
    private final TextView typeView;
    private final ImageAdapter adapter;
    private final Button downloadButton;
    private final Button shareButton;
    /**
     * Set by bind; handleAction reads it, so actions apply to the row currently shown.
     */
    private MediaResource item;

    public ImageViewHolder(ViewGroup parent, ImageAdapter adapter) {
        super(View.inflate(parent.getContext(), R.layout.media_item_image, null));
        this.adapter = adapter;
        View itemView = this.itemView;
        // A long press on the row opens the menu built in onCreateContextMenu.
        itemView.setOnCreateContextMenuListener(this);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        urlView = itemView.findViewById(R.id.url);
        typeView = itemView.findViewById(R.id.type);
        downloadButton = itemView.findViewById(R.id.download);
        downloadButton.setOnClickListener(this);
        shareButton = itemView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);
    }

    /**
     * Returns true only for the share and download ids, so picks of any other menu item are
     * reported as not handled.
     */
    private boolean handleAction(int action) {
        Uri uri = item.uri;
        Activity activity = Utils.findActivityFromView(itemView);
        switch (action) {
            case R.id.share: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A null or empty mimeType leaves the intent without a type, so it carries only
                // the stream.
                if (!TextUtils.isEmpty(item.mimeType)) {
                    intent.setType(item.mimeType);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // A chooser with a null title lets the user pick the receiving app each time.
                activity.startActivity(Intent.createChooser(intent, null));
                return true;
            }

            case R.id.download: {
                DownloadManager.Request request = new DownloadManager.Request(uri);

                Map<String, String> headers = item.headers;
                // Copies the item's headers so the file is requested the same way as the
                // thumbnail; a null map adds none.
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        request.addRequestHeader(entry.getKey(), entry.getValue());
                    }
                }
                String title = item.fileName();
                // The system notification stays visible while the file downloads and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads folder under the name returned by fileName().
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
                ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                return true;
            }
        }
        return false;
    }

    @Override
    void bind(MediaResource resource) {
        item = resource;
        String url = resource.uri.toString();
        urlView.setText(url);
        String type = Utils.normalizeMimeType(resource.mimeType);
        typeView.setText(type);

        RequestBuilder<?> request;
        // The headers travel with the URL through RequestHeaders, which turns a null header map
        // into Glide's empty headers.
        GlideUrl glideUrl = new GlideUrl(url, new RequestHeaders(resource.headers));
        // A normalized type such as image/svg+xml takes the PictureDrawable path; every other type
        // loads as a regular Drawable.
        if (type.startsWith("image/svg")) {
            request = adapter.getSvgRequest();
        } else {
            // Draw bitmap thumbnails on a hardware layer
            thumbnail.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            request = adapter.getDrawableRequest();
        }
        // Calling into() on a recycled thumbnail replaces any load still running for the item it
        // showed before.
        request.load(glideUrl)
                .into(thumbnail);
    }

    @Override
    public void onClick(View v) {
        handleAction(v.getId());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each menu item gets this holder as its listener, so picks reach handleAction directly
        // rather than the activity's menu callback.
        Utils.findActivityFromView(v).getMenuInflater().inflate(R.menu.media_images, menu);
        menu.findItem(R.id.download).setOnMenuItemClickListener(this);
        menu.findItem(R.id.share).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return handleAction(item.getItemId());
    }

    /**
     * Adapts the item's nullable header map to Glide's Headers interface.
     */
    private static final class RequestHeaders implements Headers {
        private final Map<String, String> headers;

        public RequestHeaders(Map<String, String> headers) {
            this.headers = headers != null ? headers : Headers.NONE.getHeaders();
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
