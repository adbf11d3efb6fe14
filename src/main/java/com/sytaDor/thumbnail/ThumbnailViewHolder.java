/*
 * Shows one tab's card: its title, favicon, screenshot and a frame marking the focused tab.
 * Tapping the screenshot presses the card and tapping close closes it, both through the adapter's
 * listener. bind reloads saved data before drawing, then sets or clears each image, so a reused
 * card never keeps the previous tab's pictures.
 */
package com.sytaDor.thumbnail;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.sytaDor.R;

/**
 * Card for one tab. Click callbacks report the card's adapter position at click time.
 */
class ThumbnailViewHolder extends RecyclerView.ViewHolder {

    private final ThumbnailAdapter.CardListener listener;
    private final AppCompatTextView titleView;
    private final AppCompatImageView faviconView;
    private final AppCompatImageView screenshotView;
    private final View focusedFrame;

    public ThumbnailViewHolder(Context context, ThumbnailAdapter.CardListener listener) {
        // Inflated with a null parent, so layout params declared on the root in XML are not
        // applied.
        super(View.inflate(context, R.layout.thumbnail_item_layout, null));
        this.listener = listener;
        focusedFrame = itemView.findViewById(R.id.focused_frame);
        titleView = itemView.findViewById(R.id.title);
        faviconView = itemView.findViewById(R.id.favicon);
        screenshotView = itemView.findViewById(R.id.screenshot);

        screenshotView.setOnClickListener(v -> onScreenshotClick(listener, v));
        itemView.findViewById(R.id.close).setOnClickListener(v -> onCloseClick(listener, v));
    }

    private void onScreenshotClick(ThumbnailAdapter.CardListener listener, View v) {
        // Uses the position at click time, so it stays right after items shift.
        listener.onCardPressed(getAdapterPosition());
    }

    private void onCloseClick(ThumbnailAdapter.CardListener listener, View v) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has no current
        // position, and that value is passed on unchanged.
        listener.onCloseClicked(getAdapterPosition());
    }

    void bind(TabThumbnail thumbnail) {
        thumbnail.load();
        titleView.setText(thumbnail.title);
        if (thumbnail.favicon != null) {
            faviconView.setImageBitmap(thumbnail.favicon);
        } else {
            faviconView.setImageDrawable(null);
        }

        if (thumbnail.screenshot != null) {
            screenshotView.setImageBitmap(thumbnail.screenshot);
        } else {
            screenshotView.setImageDrawable(null);
        }

        // INVISIBLE rather than GONE keeps the frame's space, so focused and unfocused cards lay
        // out the same.
        focusedFrame.setVisibility(thumbnail.focused ? View.VISIBLE : View.INVISIBLE);
    }
}
