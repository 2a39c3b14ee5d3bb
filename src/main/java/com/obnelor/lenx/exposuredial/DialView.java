/*
 * Exposure dial as an image view that turns finger drags into an accumulated rotation and lays a
 * set of labels out along an arc. setup must run before the first move event, because moves use
 * the activity and labels stored there; it also derives the radius from the background width and
 * places the labels at the starting angle. Each move converts the touch into an angle about the
 * middle of the view's right edge, adds the change since the last event to totalAngle, repositions
 * the labels and passes the total to the activity. Flings post a runnable that decays its own
 * speed across frames.
 */
package com.obnelor.lenx.exposuredial;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnelor.lenx.LenxActivity;
import com.obnelor.lenx.R;

import java.util.ArrayList;

public class DialView extends ImageView {
    private int dialWidth, dialHeight, backgroundHeight, centerY, baseWidth, radius;
    private double currentAngle = 0, startAngle = 0, totalAngle = 0;
    private GestureDetector gestureDetector;
    private ArrayList<TextView> labels;
    private LenxActivity activity;
    private float dialOffset = 0, halfHeight = 0, xOffset;
    private int backgroundWidth = 0, originalWidth = 0, originalHeight = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Falls back to the laid-out size when the background gave no width
        if (backgroundWidth == 0) {
            // Uses the laid-out size instead when setup found a background with no minimum width.
            backgroundWidth = getWidth();
            originalWidth = getWidth();
            originalHeight = getHeight();
            backgroundHeight = getHeight();
            // The radius is the width less 15 pixels, and dialOffset is its gap to dialWidth.
            radius = backgroundWidth - 15;
            dialOffset = dialWidth - radius;
            halfHeight = backgroundHeight / 2;
        }

        // Touches are ignored when dialWidth equals the radius, since dialOffset is then zero.
        if (dialOffset == 0)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press only records where the finger is; rotation starts with the first move.
                startAngle = angleOf(x, y);
                Log.i("DialView", "start angle = " + startAngle);
                break;
            case  MotionEvent.ACTION_MOVE:
                currentAngle = angleOf(event.getX(), event.getY());
                rotate((float)(startAngle), (float)currentAngle);
                // Carrying the angle forward makes each move add only its change since the
                // previous event.
                startAngle = currentAngle;
                // The total is sent after every move, including moves that rotate ignores at the
                // stop.
                activity.setAlphaAngle(totalAngle);
                break;
        }

        gestureDetector.onTouchEvent(event);
        return true;
    }

    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(new FlingListener());
    }

    public void setup(int dialWidth, int dialHeight, ArrayList<TextView> views, double angle, LenxActivity activity) {
        this.activity = activity;
        this.dialWidth = dialWidth;
        this.dialHeight = dialHeight;
        this.labels = views;
        this.totalAngle = angle;
        xOffset = this.activity.getResources().getDimension(R.dimen.dial_x_coordinate_offset);

        baseWidth = this.dialWidth;
        centerY = this.dialHeight/ 2;

        backgroundWidth = getBackground().getMinimumWidth();
        backgroundHeight = getBackground().getMinimumHeight();

        originalWidth = backgroundWidth;
        originalHeight = backgroundHeight;

        radius = backgroundWidth - 15;
        dialOffset = dialWidth - radius;
        halfHeight = backgroundHeight/2;

        Log.i("DialView", "DialView width = " + backgroundWidth);

        setTextViewsFromAngle(-totalAngle);
    }

    public double getTotalAngle() {
        return totalAngle;
    }

    public void rotate(float start, float current) {
        // The change is in radians; tan of it over PI times 180 is close to degrees for small
        // steps, e.g. 0.1 gives about 5.75. Because tan repeats every PI, the 2*PI jump when atan2
        // wraps adds the same as no change.
        double angle = ((Math.tan(current - start) / Math.PI) * 180);

        // The dial stops at +/-72 degrees
        if ((totalAngle >= 72 && angle > 0) || (totalAngle <= -72  && angle < 0)) {
            return;
        }

        totalAngle += angle;
        setTextViewsFromAngle(-totalAngle);
    }

    public void setTextViewsFromAngle(double totalAngle) {
        for (int i = 0; i < labels.size(); i++) {
            TextView currentLabel = labels.get(i);
            // Labels sit 36 degrees apart with index 2 at the passed angle; for an argument of 20,
            // label 1 lands at -16, label 3 at 56 and label 4 at 92.
            double angle = (i - 2) * 36 + totalAngle;

            // Past 80 degrees either way a label is hidden, as label 4 at 92 in the example above.
            if (angle > 80 || angle < -80) {
                currentLabel.setVisibility(View.GONE);
                continue;
            }

            // Only the label within 18 degrees of centre is enlarged and bold, and spacing of 36
            // means at most one is at a time.
            if (angle < 18 && angle > -18) {
                currentLabel.setTypeface(null, Typeface.BOLD);
                currentLabel.setTextSize(25.0f);
            } else {
                currentLabel.setTextSize(20.0f);
                currentLabel.setTypeface(null, Typeface.NORMAL);
            }

            currentLabel.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentLabel.getLayoutParams();
            // The sine moves the label from 20 pixels above the vertical centre and the cosine
            // sets its distance from the right edge, less xOffset and 2 pixels per index; at angle
            // 0 with radius 100, xOffset 10 and index 2 the right margin is 86.
            int tm = (centerY - 20) + (int) (radius * Math.sin(Math.PI * angle / 180));
            int rm = (int) (radius * Math.cos(Math.PI * angle / 180)) - ((int)xOffset + i * 2);
            params.rightMargin = rm;
            params.topMargin = tm;
            currentLabel.setLayoutParams(params);
        }
    }

    private double angleOf(double x, double y) {
        // Measures from the middle of the right edge, with x growing leftward and y upward, so a
        // touch straight left of that point gives 0 and one above it a positive angle.
        x = originalWidth - x;
        y = originalHeight/2 - y;

        return Math.atan2(y, x);
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Adds both axes into one signed speed.
            float velocity = velocityX + velocityY;
            DialView.this.post(new FlingRunnable(velocity));
            return true;
        }
    }

    private class FlingRunnable implements Runnable {

        private float velocity;

        public FlingRunnable(float velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            // Each frame divides the speed by 1.0666 and posts itself again until it is 5 or less,
            // so a speed of 100 takes about 47 frames to stop.
            if (Math.abs(velocity) > 5.0F) {
                velocity /= 1.0666F;
                DialView.this.post(this);
            }
        }
    }

}
