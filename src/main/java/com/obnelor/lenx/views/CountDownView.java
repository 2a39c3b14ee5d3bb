package com.obnelor.lenx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts the start delay down on screen, a second at a time, then hides itself.
 */
public class CountDownView extends TextView {
    /**
     * The start delay that CaptureTimer.scheduleIdleTimeout waits, in seconds.
     */
    private static final int START_DELAY_SECONDS = 3;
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
        removeCallbacks(tick);
        remaining = START_DELAY_SECONDS;
        setVisibility(VISIBLE);
        tick.run();
    }
}
