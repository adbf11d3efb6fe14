/*
 * Image view that scales its drawable uniformly to cover the padded area, and recomputes the
 * matrix whenever its frame or layout changes.
 */
package com.sytaDor.thumbnail;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScaleType();
    }

    private void setupScaleType() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void updateCropMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        Matrix matrix = getImageMatrix();

        int padWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int padHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int imageW = drawable.getIntrinsicWidth();
        int imageH = drawable.getIntrinsicHeight();

        // Fill the view; the image stays anchored at the top-left, so any overflow is cropped at the right or bottom.
        float scale;
        // Compares aspect ratios by cross-multiplying. A 480x427 image in a 240x400 area gives
        // 192000 > 102480, so scale = 400/427 ≈ 0.937 and the roughly 450-pixel-wide result is
        // cropped on the right.
        if (imageW * padHeight > imageH * padWidth) {
            scale = (float) padHeight / imageH;
        } else {
            scale = (float) padWidth / imageW;
        }

        // setScale replaces the whole matrix, so no translation is kept and the image starts at
        // the top-left.
        matrix.setScale(scale, scale);

        setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateCropMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // getWidth still reports the old frame here; the onLayout override repeats the computation
        // once the new size is set.
        updateCropMatrix();
        return super.setFrame(l, t, r, b);
    }
}
