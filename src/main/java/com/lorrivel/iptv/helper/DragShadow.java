/*
 * Builds a drag shadow the size of the dragged view, with its touch point set by two offsets
 * measured back from the view's bottom-right corner.
 */
package com.lorrivel.iptv.helper;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class DragShadow extends View.DragShadowBuilder {

    View view;
    int offsetX, offsetY;

    public DragShadow(View view, int offsetX, int offsetY) {
        super(view);
        this.view = view;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
        shadowSize.set(view.getWidth(), view.getHeight());
        // Example: a 200x100 view with offsets 50 and 30 gives touch point (150, 70); an offset of
        // 250 keeps that axis at the full width.
        shadowTouchPoint.set(view.getWidth() - this.offsetX >= 0 ? view.getWidth() - this.offsetX : view.getWidth(), view.getHeight() - this.offsetY >= 0 ? view.getHeight() - this.offsetY : view.getHeight());
    }
}
