/*
 * Shows one playlist row: its URL, then stream info and a preview frame once the resource has
 * extracted them. bind clears the previous row's text and image and asks the resource to extract a
 * frame, with this holder as the callback. onInfoReady ignores results for a resource no longer
 * bound here and moves the rest to the main thread, where run shows the stream info and the cached
 * frame. Share sends the URI with the item's type, and Download hands the whole item to
 * FfmpegDownloadService.
 */
package com.sytaDor.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytaDor.Utils;
import com.sytaDor.R;
import com.sytaDor.downloader.FfmpegDownloadService;

import java.io.File;

public class PlaylistViewHolder extends BaseViewHolder implements MediaResource.InfoCallback, Runnable,
        View.OnCreateContextMenuListener, View.OnClickListener, MenuItem.OnMenuItemClickListener {

    private final ImageView thumbnail;
    private final TextView urlView;
    private final TextView typeView;
    private final PlaylistAdapter adapter;
    private final Button downloadButton;
    private final Button shareButton;
    /**
     * The current resource; onInfoReady compares against it to drop results meant for an earlier
     * binding.
     */
    private MediaResource item;

    public PlaylistViewHolder(ViewGroup parent, PlaylistAdapter adapter) {
        super(View.inflate(parent.getContext(), R.layout.media_item_image, null));
        this.adapter = adapter;
        View itemView = this.itemView;
        itemView.setOnCreateContextMenuListener(this);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        urlView = itemView.findViewById(R.id.url);
        typeView = itemView.findViewById(R.id.type);
        downloadButton = itemView.findViewById(R.id.download);
        downloadButton.setOnClickListener(this);
        shareButton = itemView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);
    }

    private boolean handleAction(int action) {
        Uri uri = item.uri;
        Activity activity = Utils.findActivityFromView(itemView);
        switch (action) {
            case R.id.share: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(item.mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(Intent.createChooser(intent, null));
                return true;
            }

            case R.id.download: {
                FfmpegDownloadService.startDownload(activity, item);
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
        // Clears text and image left over from a previous item while the holder is reused, until
        // new info arrives.
        typeView.setText(null);
        thumbnail.setImageDrawable(null);
        // The result comes back through onInfoReady, possibly on another thread.
        resource.extractFrame(itemView.getContext(), this);
    }

    @Override
    public synchronized void onInfoReady(MediaResource resource, String info) {
        // An identity check: if the holder was rebound to another row while extraction ran, the
        // old result is ignored.
        if (item == resource) {
            // Views may only be touched on the main thread, so off it the update is posted to this
            // row's view.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                run();
            } else {
                itemView.post(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        handleAction(v.getId());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Utils.findActivityFromView(v).getMenuInflater().inflate(R.menu.media_images, menu);
        menu.findItem(R.id.download).setOnMenuItemClickListener(this);
        menu.findItem(R.id.share).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return handleAction(item.getItemId());
    }

    @Override
    public void run() {
        typeView.setText(item.streamInfo);
        // The extracted frame is read back from the resource's cache file; if no file exists, the
        // thumbnail stays cleared.
        File cachePath = item.cacheFile(itemView.getContext());
        if (cachePath.isFile()) {
            thumbnail.setImageDrawable(new BitmapDrawable(itemView.getResources(), BitmapFactory.decodeFile(cachePath.getAbsolutePath())));
            cachePath.deleteOnExit();
        }
    }
}
