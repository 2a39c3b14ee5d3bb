/*
 * Makes an ImageView behave as a two-state toggle with a background for each state. Each state
 * change is reported by invoking a reflected Method on the view's Context. A touch down always
 * flips the state, while setToggled acts only when the requested state differs. In both paths the
 * callback runs before the background is updated. Callback failures are printed, not thrown, so
 * the background still changes.
 */
package com.obnelor.lenx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class SimpleButton extends ImageView {

	private float alpha = 1.0f;
	private Drawable pressedDrawable;
	private Drawable normalDrawable;
	/**
	 * It is invoked on the Context with one boolean argument, so it must belong to the context's
	 * class and take a single boolean.
	 */
	private Method callback;
	private boolean toggled;
	private Context context;

	private final int sdkVersion;

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		toggled = false;
		sdkVersion = Build.VERSION.SDK_INT;
	}

	public void setDrawables (Drawable pressedDrawable, Drawable normalDrawable){
		this.pressedDrawable = pressedDrawable;
		this.normalDrawable = normalDrawable;
	}

	public void setCallback(Method method) {
		this.callback = method;
	}

	public void invokeCallback (boolean state) throws IllegalAccessException, InvocationTargetException {
		if(callback != null)  {
			// If the context is not an instance of the method's class, invoke throws
			// IllegalArgumentException. Both callers catch this, since they catch Exception.
			callback.invoke(this.context, state);
			Log.i("SimpleButton", "called function");
		}
		else { 
			Log.i("SimpleButton", "callback method is null");
		}
	}

	/**
	 * Until setDrawables is called both drawables are null, so either state clears the background.
	 */
	public void updateBackground (boolean state) {

		if(state) {
			if(sdkVersion < 16) {
				setBackgroundDrawable(pressedDrawable);	
			} else {
				setBackground(pressedDrawable);
			}
		} else {
			if(sdkVersion < 16) {
				setBackgroundDrawable(normalDrawable);
			} else {
				setBackground(normalDrawable);
			}
		}
	}

	public void setToggled (boolean state) {
		// For example, setToggled(false) on a new button does nothing and fires no callback.
		if(state != toggled) {
			toggled = state;
			try {
				invokeCallback(state);
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateBackground(state);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			// A fresh button goes from false to true on the first down: callback(true), then
			// pressedDrawable.
			toggled = !toggled;
			try {
				invokeCallback(toggled);
				Log.i("SimpleButton", "callback function called");
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateBackground(toggled);

			Log.i("SimpleButton", "Touch. final state = "+String.valueOf(toggled));
			// Consuming the down means the rest of the gesture comes here and returns false; only
			// downs toggle.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Sets view opacity through View.setAlpha: 0 is transparent, 1 is opaque.
	 */
	public void setAlphaVal(float val) {
		this.setAlpha(val);
	}
}
