/*
 * Gives a TextureView the same tap-to-focus behaviour, and takes its measured size straight from
 * the parent's specs. After setListener supplies a TextureCameraPreview, each ACTION_DOWN becomes
 * a 200-pixel square centred on the finger. That square is scaled from view pixels into the
 * camera's focus range and sent to focusOnArea. When setDrawingView has also been called, the same
 * square is highlighted on the drawing view and cleared again one second later.
 */
package com.obnelor.lenx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

public class PreviewTextureView extends TextureView {

	private TextureCameraPreview cameraPreview;
	private boolean hasListener = false;
	private boolean active = false;
	private LenxDrawingView drawingView;
	private boolean hasDrawingView = false;
	private Rect initialRect;

	/**
	 * Only the AttributeSet constructor assigns initialRect; this one and the three-argument one
	 * leave it null.
	 */
	public PreviewTextureView(Context context) {
		super(context);
	}
	
	public PreviewTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialRect = new Rect(100, 200, 300, 400);
		
		Paint paint = new Paint ();

		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public PreviewTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override 
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The spec size is taken regardless of mode, so the view always claims the full space
		// offered.
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only a first-finger down is handled. hasListener guards cameraPreview, which is null
		// until setListener runs.
		if(hasListener && event.getAction() == MotionEvent.ACTION_DOWN) {
			float pointX = event.getX();
			float pointY = event.getY();
			
			// Map the touched area from view pixels to the camera's -1000..1000 coordinate space
			Rect rect = new Rect((int) (pointX - 100), (int) (pointY - 100), (int) (pointX + 100), (int)(pointY + 100));
			// Each edge becomes edge*2000/size-1000 with integer division. For example, in a
			// 720x1280 view a touch at (360,640) gives rect (260,540,460,740) and focusArea
			// (-278,-157,278,157).
			Rect focusArea = new Rect((rect.left * 2000 / getWidth()) - 1000, (rect.top * 2000 / getHeight()) - 1000, (rect.right * 2000 / getWidth()) - 1000, (rect.bottom * 2000 / getHeight()) - 1000);
			
			cameraPreview.focusOnArea(focusArea);
			
			if(hasDrawingView) {
				// The drawing view receives the pixel rect, not the scaled one.
				drawingView.setHighlight(true, rect);
				drawingView.invalidate();
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						drawingView.setHighlight(false, new Rect(0,0,0,0));
						drawingView.invalidate();
					}
				}, 1000);
			}
			
		}
		// Returning false lets the down pass on unconsumed, so no later events of the gesture
		// arrive here.
		return false;
	}
	
	public void setListener (TextureCameraPreview texturePreview) {
		this.cameraPreview = texturePreview;
		this.hasListener = true;
	}
	
	public void setDrawingView (LenxDrawingView drawingView) {
		this.drawingView = drawingView;
		this.hasDrawingView = true;
	}
}
