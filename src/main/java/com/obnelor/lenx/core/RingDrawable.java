/*
 * Draws a circular progress indicator inside the drawable's bounds: a one-pixel outline circle, a
 * filled disc sized by scale, and a thick round-capped arc inset by half its stroke so it stays
 * inside the outline. In determinate mode the arc starts near the bottom and sweeps
 * counterclockwise by a share of the full circle set through setProgress or setAngle. In
 * indeterminate mode it draws a fixed 90-degree arc whose start angle is the stored value, so
 * changing the angle turns it.
 */
package com.obnelor.lenx.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RingDrawable extends Drawable {
    protected float angle = 0f;

    protected final int strokeWidth;
    protected final RectF arcBounds;
    protected int strokeColor;
    protected int arcColor;

    protected int fillColor;
    protected float scale;
    private final Paint paint;

    protected boolean clockwise;

    public RingDrawable(int strokeWidth, int strokeColor, int arcColor, int fillColor) {
        super();
        this.strokeColor = strokeColor;
        this.arcColor = arcColor;
        this.fillColor = fillColor;

        paint = new Paint();
        paint.setAntiAlias(true);

        this.strokeWidth = strokeWidth;
        arcBounds = new RectF();

        scale = 1.0f;
        clockwise = false;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The shorter side sets the size so the circle fits; radius uses integer division, so
        // bounds of 201 by 300 give a radius of 100.
        int minDimension = bounds.height() > bounds.width() ? bounds.width() : bounds.height();

        float radius = minDimension/2;

        // These centre the 2*radius square in the bounds; for 200 by 300 bounds xOffset is 0 and
        // yOffset 50.
        float xOffset = (bounds.width() - radius * 2)/2.0f;
        float yOffset = (bounds.height() - radius * 2)/2.0f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(strokeColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * scale, paint);

        // Integer division: a stroke of 9 insets the arc by 4 on each side.
        int offset = strokeWidth/2;

        paint.setColor(arcColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds.set(offset + xOffset, offset + yOffset, xOffset + 2 * radius - offset, 2 * radius + yOffset - offset);

        if (clockwise) {
            canvas.drawArc(arcBounds, angle, 90.0f, false, paint);
        } else {
            // Android measures angles clockwise from three o'clock, so 89 is just short of the
            // bottom, and the negative sweep set by setAngle draws counterclockwise from there.
            canvas.drawArc(arcBounds, 89, angle, false, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * In clockwise mode the value is a start angle in degrees; otherwise it is a fraction turned
     * into a negative sweep, e.g. 0.25 becomes -90.
     */
    public void setAngle(float angle) {
        if (clockwise) {
            this.angle = angle;
        } else {
            this.angle = -360.0f * angle;
        }
        invalidateSelf();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
    }

    /**
     * The countdown's animated property: 0 draws a full ring and -1 an empty one.
     */
    public void setProgress(float progress) {
        // Shifting by one maps 0 to a sweep of -360, -0.5 to -180 and -1 to 0.
        setAngle(1.0f + progress);
    }

    /**
     * An indeterminate ring draws the spinning 90-degree arc, a determinate one its progress.
     */
    public void setIndeterminate(boolean indeterminate) {
        // Only the mode changes: the stored angle keeps its old meaning until setAngle or
        // setProgress runs again.
        setClockwise(indeterminate);
        invalidateSelf();
    }
}
