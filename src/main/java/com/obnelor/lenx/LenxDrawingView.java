/*
 * setHighlight only stores the flag and the rectangle and does not invalidate the view, so a
 * change shows at the next onDraw; while the flag is off, onDraw paints nothing and the preview
 * beneath stays visible.
 */
package com.obnelor.lenx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over the camera preview and outlines the touched focus area while it is highlighted.
 */
public class LenxDrawingView extends View {
    private final Paint paint = new Paint();
    private boolean highlighted = false;
    private Rect area = new Rect();

    public LenxDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The caller's Rect is kept, not copied, so later edits to it move the outline.
     */
    public void setHighlight(boolean highlighted, Rect area) {
        this.highlighted = highlighted;
        this.area = area;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (highlighted) {
            canvas.drawRect(area, paint);
        }
    }
}
