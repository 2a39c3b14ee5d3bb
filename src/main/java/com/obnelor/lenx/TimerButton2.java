/*
 * An image button that holds timer settings (interval in seconds, a delay flag, on/off) and passes
 * them to a LenxActivity and a text label. init must run before any setter, because the setters
 * use the activity and label that init stores. A click opens a SpinBoxDialog seeded with the
 * current values and handed this button; a click while the dialog shows dismisses it. The button
 * reads as pressed whenever the timer is on.
 */
package com.obnelor.lenx;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TimerButton2 extends ImageView {
	private int elapsed = 0;
	private final String tag = "TimerButton";	

	private final Context context;
	private final int sdkVersion;

	public boolean pressed = false;

	private int timerPref = 0;

	private int timeInterval = 0;
	private boolean delayStatus = false;
	private boolean timerStatus = false;
	
	
	private SpinBoxDialog timerController = null;

	private TextView timerText;
	
	private LenxActivity activity;
	
	public TimerButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.sdkVersion = Build.VERSION.SDK_INT;
		
		Log.i(tag, "timer_text initialized");
		
	}
	
	/**
	 * Reports the timer status instead of the view's touch state.
	 */
	@Override
	public boolean isPressed() {
		return pressed;
	}
	
	public int getTimerPref() {
		return timerPref;
	}
	
	public int getTimeInterval() {
		return timeInterval;
	}
	
	public boolean getDelayStatus() {
		return delayStatus;
	}
	
	public boolean getTimerStatus() {
		return timerStatus;
	}
	
	public int setTimeInterval(int seconds) {
		timeInterval = seconds;
		// the activity takes the interval in milliseconds
		activity.setTimerInterval(seconds*1000);
		// The label shows the number only while the timer is on; for example, 5 shows as " 5 ".
		if(timerStatus)
			timerText.setText(" "+String.valueOf(seconds)+" ");
		return 1;
	}
	
	public int setDelayStatus(boolean delay) {
		delayStatus = delay;
		activity.setDelayStatus(delay);
		return 1;
	}
	
	/**
	 * Enabling shows the stored interval, so set the interval first to display a new one.
	 */
	public int setTimerStatus(boolean timerOn) {
		timerStatus = timerOn;
		pressed = timerOn;
		if(timerOn)
			timerText.setText(" "+String.valueOf(timeInterval)+" ");
		else
			timerText.setText("");
		return 1;
	}
	
	public void init(LenxActivity activity, TextView timerText, int seconds, boolean delay, boolean timerOn) {
		this.activity = activity;
		this.timerText = timerText;
		timerPref = seconds;
		// timerPref keeps the starting seconds; later setTimeInterval calls change only
		// timeInterval.
		timeInterval = timerPref;
		delayStatus = delay;
		timerStatus = timerOn;
		pressed = timerStatus;
		
		// Sends the starting interval to the activity; init stores the delay flag but does not
		// pass it on.
		setTimeInterval(timeInterval);
				
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggles the timer dialog open and closed
				// (one closed by back or an outside touch opens again)
				if(timerController == null || !timerController.isShowing()) {
					// A new dialog is built on each opening, so it always starts from the current
					// field values.
					timerController = new SpinBoxDialog();
					timerController.show(context, TimerButton2.this, timeInterval, delayStatus, timerStatus);
				}
				else {
					timerController.dismiss();
				}
			}	    	
	    });
	}
}
