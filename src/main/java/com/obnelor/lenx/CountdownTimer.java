/*
 * Runs a countdown of totalTime milliseconds that animates the activity's ring drawable from full
 * to empty. When time runs out, a task posted to a Handler calls onTimerStop on the activity.
 * setTime must be called first, and start must come before pause or resume, since start creates
 * the handler and the first animator. pause and resume cancel and repost the timeout and rebuild
 * the animation from the remaining time.
 */
package com.obnelor.lenx;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CountdownTimer {
    private final LenxActivity activity;
    private Animator currentAnimator;
    private final String logTag = "LenxTimer";
    private int totalTime;

    private long startTime;
    private long remainingTime;
    private long resumeTime;
    private long elapsedTime;
    private long pauseTime;

    private Handler handler;
    private final Runnable timeoutTask;


    public CountdownTimer(LenxActivity activity) {
        this.activity = activity;

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "runnable run");
                CountdownTimer.this.activity.onTimerStop();
            }
        };
    }

    public void setTime(int milliseconds) {
        Log.i(logTag, "setTime function called");
        totalTime = milliseconds;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        resumeTime = startTime;
        elapsedTime = 0;
        remainingTime = totalTime;

        // A restart cancels any running animation so that two animators do not drive the ring at
        // once.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        currentAnimator = createAnimator(remainingTime);
        currentAnimator.start();

        // The Handler is bound to the calling thread's looper, so the timeout task runs on that
        // thread. A restart first drops the earlier handler's pending timeout.
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        handler = new Handler();
        Log.i(logTag, "new handler created");
        handler.postDelayed(timeoutTask, totalTime);
        Log.i(logTag, "postDelayed sent");
    }

    public void pause() {
        currentAnimator.cancel();
        pauseTime = System.currentTimeMillis();
        // Adds the span since the last start or resume to the earlier spans. With totalTime 10000,
        // a pause 3000 ms after start gives elapsed 3000 and remaining 7000. Resuming and then
        // pausing 2000 ms later gives elapsed 5000 and remaining 5000.
        elapsedTime = pauseTime - resumeTime + elapsedTime;
        remainingTime = totalTime - elapsedTime;

        handler.removeCallbacks(timeoutTask);
    }

    public void resume() {
        resumeTime = System.currentTimeMillis();
        handler.postDelayed(timeoutTask, remainingTime);

        currentAnimator = createAnimator(remainingTime);
        currentAnimator.start();
    }

    public void stop() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    private Animator createAnimator(long time) {
        final AnimatorSet animatorSet = new AnimatorSet();
        activity.ringDrawable.setIndeterminate(false);
        // Progress runs from time/totalTime - 1 to -1. A fresh start goes from 0 to -1, while
        // resuming with 7000 of 10000 ms left goes from -0.3 to -1, so the ring picks up where it
        // paused.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(activity.ringDrawable, "progress", (float) time / totalTime - 1.0f, -1.0f);

        progressAnimator.setDuration(time);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(progressAnimator);
        return animatorSet;
    }
}
