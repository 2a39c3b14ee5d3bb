/*
 * Turns touch drags on an image into a dial angle in degrees, kept in totalAngle, and uses that
 * angle to place and style five number labels around a centre at the view's right edge. setup must
 * run before any other call, because it stores the labels, the activity and the geometry the
 * placement uses. Drags and setTotalAngle report the new angle to FTUEActivity.onDialRotated, and
 * setTotalAngle is also how FTUEHandImage turns the dial during the help animation.
 */
package com.obnelor.lenx.ftue;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FTUEDialView extends ImageView {

    private FTUEActivity activity;

    /**
     * touchAngle and startAngle are in radians, as touchToAngle returns them; totalAngle is in
     * degrees.
     */
    private double touchAngle = 0;
    private double startAngle = 0;
    private double totalAngle = 0;
    private float textGap = 0;
    private float halfHeight = 0;
    private int bgWidth = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int dialWidth;
    private int dialHeight;

    private int centerX;
    private int centerY;

    private int bgHeight;
    private int textRadius;

    //textviews
    private ArrayList<TextView> textViews;

    public FTUEDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // stores the values coming from the caller and lays out the text views
    public void setup(int width, int height, ArrayList<TextView> textViews, double startAngle, FTUEActivity activity) {
        this.activity = activity;
        this.dialWidth = width;
        this.dialHeight = height;
        this.textViews = textViews;
        this.totalAngle = startAngle;

        // The centre is put at the right edge, halfway down the given size.
        centerX = this.dialWidth;
        centerY = this.dialHeight / 2;

        bgWidth = getBackground().getMinimumWidth();
        bgHeight = getBackground().getMinimumHeight();
        viewWidth = bgWidth;
        viewHeight = bgHeight;

        // The label radius is the background's minimum width less 15 px, so a 300 px background
        // gives a radius of 285. The labels are first placed at the negated start angle, the same
        // way drags place them.
        textRadius = bgWidth - 15;
        textGap = dialWidth - textRadius;
        halfHeight = bgHeight / 2;
        Log.i("DialView", "DialView width = " + String.valueOf(bgWidth));

        setTextViewsFromAngle(-totalAngle);
    }

    /**
     * Only values strictly inside -72..72 are used; anything else is ignored. The labels sit at the
     * given angle, so the stored total, like a drag's, is its negation, and the dial tells the
     * activity using it.
     */
    public void setTotalAngle(float angle) {
        if (angle < 72 && angle > -72) {
            totalAngle = -angle;
            setTextViewsFromAngle(angle);

            activity.onDialRotated(-angle);
        }
    }

    public double getTotalAngle() {
        return totalAngle;
    }

    /**
     * Converts the radian difference between two touch angles to degrees with tan(d)/pi*180, which
     * is close to d in degrees for the small steps between move events: 0.1 rad gives about 5.75
     * degrees. Once the total is at or past +72 or -72, steps that push further out are dropped,
     * while steps back toward 0 still apply. The labels are placed at the negated total.
     */
    public void dragAngle(float fromAngle, float toAngle) {
        double currentAngle = Math.tan(toAngle - fromAngle) / Math.PI * 180;

        if ((totalAngle >= 72 && currentAngle > 0) || (totalAngle <= -72 && currentAngle < 0)) {
            return;
        }

        totalAngle += currentAngle;
        setTextViewsFromAngle(-totalAngle);
    }
    /**
     * Label i sits 36*(i-2) degrees from the given angle, so at angle 0 the five labels are at
     * -72, -36, 0, 36 and 72. Labels beyond 80 degrees either way are hidden; the one within 18
     * degrees of 0 is drawn bold at size 25 and the rest at 20.
     */
    public void setTextViewsFromAngle(double angle) {

       for (int i = 0; i < textViews.size(); i++) {
            TextView textTemp = textViews.get(i);
            double textAngle = angle + 36  * (i - 2);
            if (textAngle > 80 || textAngle < -80) {
                textTemp.setVisibility(View.GONE);
            } else {
                // emphasise the text nearest to 0
                if (textAngle < 18 && textAngle > -18) {
                    textTemp.setTypeface(null, Typeface.BOLD);
                    textTemp.setTextSize(25);
                } else {
                    textTemp.setTextSize(20);
                    textTemp.setTypeface(null, Typeface.NORMAL);
                }
                textTemp.setVisibility(View.VISIBLE);

                // move it to the correct location
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textTemp.getLayoutParams();
                // Places the label on a circle of radius textRadius: the sine sets the offset from
                // centerY less 20, and the cosine sets the distance from the right edge, reduced
                // by 30 plus 2 per index. For example, at 0 degrees label 2 gets topMargin
                // centerY-20 and rightMargin textRadius-34.
                int top = centerY  - 20 + (int) ((textRadius) * Math.sin(textAngle * Math.PI / 180));
                int right = (int) (textRadius * Math.cos(textAngle * Math.PI / 180)) - (i * 2 + 30);

                params.rightMargin = right;
                params.topMargin = top;
                textTemp.setLayoutParams(params);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // If the background reported no minimum width, the geometry is taken from the view's
        // laid-out size on the first touch instead.
        if (bgWidth == 0) {
            bgWidth = getWidth();
            viewWidth = getWidth();
            viewHeight = getHeight();
            bgHeight = getHeight();

            textRadius = bgWidth - 15;
            textGap = dialWidth - textRadius;
            halfHeight = bgHeight / 2;
        }

        // With no gap between the dial width and the label radius, touches are not handled, and
        // returning false lets them pass on.
        if (textGap == 0) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // calculate startangle
                startAngle = touchToAngle(x, y);
                Log.i("DialView", "start angle = " + String.valueOf(startAngle));
                break;
            case MotionEvent.ACTION_MOVE:
                touchAngle = touchToAngle(event.getX(), event.getY());
                dragAngle((float) startAngle, (float) touchAngle);

                // Each move is measured from the previous one rather than from the first touch, so
                // the small steps add up in totalAngle.
                startAngle = touchAngle;

                // The activity gets the raw total; onDialRotated clamps it to ±72 and maps it to
                // the camera's range.
                activity.onDialRotated(totalAngle);
                break;
        }

        // Returning true for ACTION_DOWN keeps the following move events coming to this view.
        return true;
    }

    /**
     * Measures x leftward from the right edge and y upward from the middle, so a touch straight
     * left of the centre gives 0 and a touch above it gives a positive angle, in radians.
     */
    private double touchToAngle(double x, double y) {
        // calculate angle parameters
        x = viewWidth - x;
        y = (viewHeight / 2) - y;
        return Math.atan2(y, x);
    }

    /**
     * Index 2 is the label placed at the dial angle itself.
     */
    public TextView get0TextView() {
        return textViews.get(2);
    }
}
