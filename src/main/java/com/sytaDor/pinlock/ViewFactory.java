/*
 * Creates the plain views the PIN lock builds its screen from. It applies one shared typeface to
 * text and sets layout parameters, backgrounds and ripple effects on request.
 */
package com.sytaDor.pinlock;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewFactory {

    protected Context context;
    protected Typeface typeface;

    public ViewFactory(Context context, Typeface typeface) {
        this.context = context;
        this.typeface = typeface;
    }

    public Button createButton(String text, int gravity, float textSize) {
        Button button = new Button(context);
        // Labels go through Html.fromHtml, so markup such as a font color tag is rendered and the
        // tag itself is not shown.
        button.setText(Html.fromHtml(text));
        button.setTypeface(typeface);
        button.setGravity(gravity);
        // setTextSize with one argument uses sp units.
        button.setTextSize(textSize);
        return button;
    }

    public ImageView createImage(int resId) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        return imageView;
    }

    public LinearLayout createLinearLayout(int orientation, int gravity) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return layout;
    }

    /**
     * Builds LinearLayout parameters with the given weight. A null margins array, or one shorter
     * than four, leaves the margins at zero instead of failing.
     */
    public LinearLayout.LayoutParams applyLayoutParams(View view, int width, int height, int[] margins, int weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        try {
            params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            // NOP
        }
        // The parameters only take effect inside a LinearLayout parent.
        view.setLayoutParams(params);
        return params;
    }

    public TextView createTextView(String text, int gravity, float textSize) {
        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(text));
        textView.setTypeface(typeface);
        textView.setGravity(gravity);
        textView.setTextSize(textSize);
        return textView;
    }

    public View createSpacer() {
        return new View(context);
    }

    /**
     * Applies a borderless ripple background to the view
     */
    public void applyRippleBackground(View view, int color) {
        // The color set here is immediately replaced by the theme's borderless selectable
        // background.
        view.setBackgroundColor(color);
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Replaces the view's background with a filled rounded rectangle; a stroke width of 0 draws no
     * border.
     */
    public GradientDrawable createRoundedBackground(View view, int color, int stroke, int strokeColor, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(stroke, strokeColor);
        shape.setCornerRadius(radius);
        view.setBackgroundDrawable(shape);
        return shape;
    }
}
