/*
 * Converts density-independent sizes and reads the display size in pixels for the PIN lock layout.
 */
package com.sytaDor.pinlock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

public class ScreenMetrics {

    private Context context;

    public ScreenMetrics(Context context) {
        this.context = context;
    }

    public float dpToPx(float dips) {
        return (dips * context.getResources().getDisplayMetrics().density);
    }

    public int dpToSp(float dips) {
        // Divides pixels by the font-scaled density and truncates, so 18 dp with both densities at
        // 3 gives 18.
        return (int) (dpToPx(dips) / context.getResources().getDisplayMetrics().scaledDensity);
    }

    public Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
