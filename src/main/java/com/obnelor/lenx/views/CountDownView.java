/*
 * start resets the count to the start delay in whole seconds and runs the first tick at once. Each
 * tick shows the count, lowers it by one and reposts itself a second later, and the tick that
 * finds 0 hides the view.
 */
package com.obnelor.lenx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnelor.lenx.core.CaptureTimer;

/**
 * Counts the start delay down on screen, a second at a time, then hides itself.
 */
public class CountDownView extends TextView {
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining == 0) {
                setVisibility(GONE);
            } else {
                setText(String.valueOf(remaining));
                remaining--;
                postDelayed(this, 1000);
            }
        }
    };

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // A pending tick is removed first, so calling start again restarts the count rather than
        // running two chains side by side.
        removeCallbacks(tick);
        remaining = CaptureTimer.START_DELAY_MS / 1000;
        setVisibility(VISIBLE);
        tick.run();
    }
}
