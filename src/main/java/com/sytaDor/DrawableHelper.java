/*
 * Turns bitmaps into drawables, using one shared default icon for a null bitmap; that icon stays
 * null until loadDefaultIcon has been called.
 */
package com.sytaDor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableHelper {
    private static Drawable defaultIcon;

    public static Drawable toDrawable(Bitmap bitmap, Resources resources) {
        if (bitmap == null)
            return defaultIcon;
        return new BitmapDrawable(resources, bitmap);
    }

    public static void loadDefaultIcon(Context context) {
        // Loads only once; later calls keep the first instance.
        if (defaultIcon != null)
            return;
        defaultIcon = context.getResources().getDrawable(R.drawable.ic_vpn_key_black_24dp, null);
    }
}
