package com.obnelor.lenx.core;

import android.os.Handler;

public class CaptureTimer {
    /**
     * The start delay that scheduleIdleTimeout waits; the classic screen waits the same.
     */
    public static final int START_DELAY_MS = 3000;

    private long remainingMillis;
    private long elapsedMillis;
    private int duration = 1000;
    private long startedAt;
    private Handler handler;
    private TimerCallback listener;

    private boolean enabled;
    private boolean startDelay;

    public interface TimerCallback {
        void onFinish();
        void onTick(long remaining);
        void onIdleTimeout();
    }

    public CaptureTimer() {
        // The Handler binds to the constructing thread's Looper, so construct this on a thread
        // that has one.
        handler = new Handler();

    }

    public boolean setDuration(int duration) {
        // reset restores the 1000 ms default first, and the new duration then replaces it.
        reset();
        this.duration = duration;
        return true;
    }

    private void reset() {
        cancel();
        duration = 1000;
        remainingMillis = elapsedMillis = startedAt = 0;
    }

    public void cancel() {
        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(idleTimeoutTask);
    }

    public void start() {
        // A restart drops the pending tick, so only one countdown runs.
        handler.removeCallbacks(tickTask);
        elapsedMillis = 0;
        remainingMillis = duration;
        resume();
    }

    public void scheduleIdleTimeout() {
        // Fires onIdleTimeout after START_DELAY_MS; cancel also removes this pending task, and so
        // does a second call, so the delay runs once.
        handler.removeCallbacks(idleTimeoutTask);
        handler.postDelayed(idleTimeoutTask, START_DELAY_MS);
    }

    public void resume() {
        startedAt = System.currentTimeMillis();
        scheduleTick();
    }

    private void scheduleTick() {
        // Each tick removes a full 1000 ms, whatever the delay was. With 2500 ms, ticks report
        // 1500 and 500, then after 500 ms remaining is -500 and onFinish fires.
        handler.postDelayed(tickTask, Math.min(remainingMillis, 1000));
    }

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            remainingMillis -= 1000;
            if (remainingMillis <= 0) {
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }

            if (listener != null) {
                listener.onTick(remainingMillis);
            }

            scheduleTick();
        }
    };

    private final Runnable idleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onIdleTimeout();
            }
        }
    };

    public void setListener(TimerCallback listener) {
        this.listener = listener;
    }

    /**
     * The timer-on flag and the start-delay flag are only stored here; the timer never sets them
     * itself.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasStartDelay() {
        return startDelay;
    }

    public void setStartDelay(boolean startDelay) {
        this.startDelay = startDelay;
    }

    public int getDuration() {
        return duration;
    }
}
