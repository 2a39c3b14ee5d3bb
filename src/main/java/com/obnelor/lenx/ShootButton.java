/*
 * Acts as a record toggle. Clicks flip the shooting flag, switch the background between
 * shutter_blue (shooting) and shutter_red (idle), and tell the LenxActivity to begin or end
 * capture. setOnTouch must run before any click or setShooting call, because both reach the
 * activity it stores.
 */
package com.obnelor.lenx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class ShootButton extends ImageView {

	private final Context context;
	/**
	 * True while capture runs. Clicks, setShooting and isPressed all share it.
	 */
	public boolean shooting = false;
	private LenxActivity activity;
	private final String shootTag = "ShootButton";
	private final int sdkVersion;

	public ShootButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		sdkVersion = Build.VERSION.SDK_INT;
	}
	
	public void setOnTouch (final LenxActivity activity) {
		
		this.activity = activity;
		
		// The idle image is shown first, but shooting is not reset here.
		setImage(false);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shooting) {
					
					shooting = false;
					setImage(false);
					dispatchShoot(shooting);
					
				} else {

					shooting = true;
					setImage(true);
					dispatchShoot(shooting);

				}
			}
		});
	}
	
	@Override
	public boolean isPressed () {
		return shooting;
	}

	/**
	 * The stop path also calls setTimerActive(true) before endCapture; setShooting(false) skips
	 * that step.
	 */
	public void dispatchShoot(boolean active) {
		
		if(active) {
			activity.beginCapture();
		} else {
			Log.i(shootTag, "stop pressed");
			activity.setTimerActive(true);
			activity.endCapture();
		}
		
	}
	
	/**
	 * Sets the state from code and calls the activity directly, without going through
	 * dispatchShoot.
	 */
	public void setShooting (boolean active) {
		if(active) {
			shooting = true;
			setImage(true);
			activity.beginCapture();
		} else {
			shooting = false;
			setImage(false);
			activity.endCapture();
		}
	}
	
	public void setImage(boolean active) {
		if(active) {
			// setBackground only exists from API 16, so older versions use setBackgroundDrawable.
			if(sdkVersion < 16) {
				setBackgroundDrawable(getResources().getDrawable(R.drawable.shutter_blue));
			} else {
				setBackground(getResources().getDrawable(R.drawable.shutter_blue));
			}
			
		} else {
			if(sdkVersion < 16) {
				setBackgroundDrawable(getResources().getDrawable(R.drawable.shutter_red));
			} else {
				setBackground(getResources().getDrawable(R.drawable.shutter_red));
			}
		}
	}

}
