package com.bumptech.glide.svg;

import android.graphics.drawable.PictureDrawable;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Puts the target's ImageView on a software layer once an SVG is ready: a PictureDrawable is not
 * drawn on a hardware layer. Glide goes on to set the drawable itself.
 */
public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target,
                                boolean isFirstResource) {
        // Returning false lets Glide deliver the failure to the target as usual.
        return false;
    }

    @Override
    public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target,
                                   DataSource dataSource, boolean isFirstResource) {
        // Only view targets have a view whose layer can change; other targets get the drawable
        // unchanged.
        if (target instanceof ImageViewTarget) {
            ((ImageViewTarget<?>) target).getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Returning false lets Glide still set the drawable on the target.
        return false;
    }
}
