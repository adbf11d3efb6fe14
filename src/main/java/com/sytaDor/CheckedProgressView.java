/*
 * Keeps checked, max and progress as plain fields. Each setter either invalidates, so that onDraw
 * redraws the ring, or refreshes the drawable state, so that state_checked is added or dropped for
 * state-list drawables.
 */
package com.sytaDor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The VPN key button: the icon is coloured while checked, and a ring around it shows progress as
 * a share of max. Clicks go to the click listener only; the view never toggles itself.
 */
public class CheckedProgressView extends AppCompatImageView implements Checkable {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    /**
     * Read once from colorPrimary and used both as the tint while checked and as the ring colour.
     */
    private final int checkedColor;
    private boolean checked;
    /**
     * The ring shows progress/max, capped at a full circle; a max of 0 or below hides the ring.
     */
    private int max = 100;
    private int progress;

    public CheckedProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkedColor = context.getResources().getColor(R.color.colorPrimary);
        // Keeps a src set in the layout XML and falls back to the key icon only when there is
        // none.
        if (getDrawable() == null) {
            setImageResource(R.drawable.ic_vpn_key_black_24dp);
        }
        ringPaint.setStyle(Paint.Style.STROKE);
        // A 2dp stroke converted to pixels, e.g. density 3 gives a 6px ring.
        ringPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(checkedColor);
        updateColor();
    }

    @Override
    public void setChecked(boolean checked) {
        // Returns early on an unchanged state, which skips a needless re-tint and drawable-state
        // refresh.
        if (this.checked == checked)
            return;
        this.checked = checked;
        updateColor();
        // Makes onCreateDrawableState run again so that state_checked follows the new value.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setMax(int max) {
        this.max = max;
        // Only redraws; no range check is made here, because onDraw caps progress at max.
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot so that mergeDrawableStates has room for state_checked.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked)
            mergeDrawableStates(state, new int[]{android.R.attr.state_checked});
        return state;
    }

    private void updateColor() {
        setColorFilter(checked ? checkedColor : Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips the ring for zero or negative progress; it also keeps a non-positive max out of
        // the division below.
        if (max <= 0 || progress <= 0)
            return;
        final float inset = ringPaint.getStrokeWidth() / 2;
        // Fits the ring into the largest centred square, e.g. a 48x40 view gives size 40, left 4
        // and top 0.
        final float size = Math.min(getWidth(), getHeight());
        final float left = (getWidth() - size) / 2;
        final float top = (getHeight() - size) / 2;
        // Insetting by half the stroke keeps the whole stroke inside the square; a stroke of 6
        // gives an inset of 3.
        ringBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // Starts at twelve o'clock (-90°) and sweeps clockwise; progress 25 of 100 sweeps 90°, and
        // any progress above max draws a full circle.
        canvas.drawArc(ringBounds, -90, 360f * Math.min(progress, max) / max, false, ringPaint);
    }
}
