/*
 * Custom view that draws one line of text centred in its padded area and can stretch a drawable
 * over that same area on top of the text. Text, colour, size and drawable come from the HeaderView
 * XML attributes or from the setters. updatePaint keeps the paint, the cached text width and the
 * bottom metric in step with them, and onDraw only reads those cached values.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a centered text, with an optional drawable on top of it.
 */
public class HeaderView extends View {
    private String text;
    private int color = Color.RED;
    private float textSize = 0;

    private Drawable drawable;

    private TextPaint paint;

    /**
     * Both are cached by updatePaint; textWidth is 0 when no text is set.
     */
    private float textWidth;
    private float textBottom;

    public HeaderView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    private void updatePaint() {
        paint.setTextSize(textSize);
        paint.setColor(color);

        textWidth = text == null ? 0 : paint.measureText(text);
        textBottom = paint.getFontMetrics().bottom;
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // With the one-argument constructor attrs is null, so only defStyle and theme values
        // apply; a missing colour stays red and a missing size stays 0.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.HeaderView, defStyle, 0);

        text = a.getString(R.styleable.HeaderView_exampleString);

        color = a.getColor(
                R.styleable.HeaderView_exampleColor,
                color);

        textSize = a.getDimension(
                R.styleable.HeaderView_exampleDimension,
                textSize);

        if (a.hasValue(R.styleable.HeaderView_exampleDrawable)) {
            drawable = a.getDrawable(
                    R.styleable.HeaderView_exampleDrawable);
            // The callback lets an animated or changing drawable ask this view to redraw.
            drawable.setCallback(this);
        }

        // Every value needed has been read above, so the TypedArray can be released before the
        // paint is built.
        a.recycle();

        paint = new TextPaint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        updatePaint();
    }

    public int getExampleColor() {
        return color;
    }

    public float getExampleDimension() {
        return textSize;
    }

    public Drawable getExampleDrawable() {
        return drawable;
    }

    public String getExampleString() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        float x = paddingLeft;
        float y = paddingTop;

        // Example: width 200, no padding and text width 80 give x = 60; height 100 and a bottom
        // metric of 5 put the baseline at y = 52.5.
        x += (contentWidth - textWidth) / 2;
        y += (contentHeight + textBottom) / 2;

        if (text != null)
            canvas.drawText(text, x, y, paint);

        if (drawable != null) {
            // Drawn after the text and over the whole content area, so an opaque drawable hides
            // the text.
            drawable.setBounds(paddingLeft, paddingTop,
                    paddingLeft + contentWidth, paddingTop + contentHeight);
            drawable.draw(canvas);
        }
    }

    public void setExampleColor(int color) {
        this.color = color;
        updatePaint();
    }

    public void setExampleDimension(float dimension) {
        this.textSize = dimension;
        updatePaint();
    }

    public void setExampleDrawable(Drawable drawable) {
        // Unlike the other setters, this one needs no updatePaint call, since the drawable does
        // not affect the paint.
        this.drawable = drawable;
    }

    public void setExampleString(String text) {
        this.text = text;
        updatePaint();
    }
}
