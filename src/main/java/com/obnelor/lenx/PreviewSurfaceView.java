/*
 * Turns a finger press on the camera preview into a focus request, and takes its measured size
 * straight from the parent's specs. Touch handling stays off until setListener supplies the
 * LenxCameraPreview2. From then on, each ACTION_DOWN builds a 200-pixel square around the finger,
 * scales it into the camera's focus coordinates and passes it to focusOnArea. If setDrawingView
 * was also called, that square is highlighted on the drawing view for one second.
 */
package com.obnelor.lenx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PreviewSurfaceView extends SurfaceView {

	private SurfaceHolder holder;
	private LenxCameraPreview2 cameraPreview;
	private boolean hasListener = false;
	private boolean active = false;
	private LenxDrawingView drawingView;
	private boolean hasDrawingView = false;
	private Rect initialRect = new Rect(100, 200, 300, 400);

	public PreviewSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Paint paint = new Paint ();

		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		
		holder = this.getHolder();
	}
	
	@Override 
	protected void onMeasure(int widthSpec, int heightSpec) {
		
		// The spec size is used whatever its mode, so an AT_MOST or UNSPECIFIED spec still yields
		// the full offered size.
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);

		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only the first finger's down acts. The hasListener check keeps cameraPreview from being
		// used before setListener has set it.
		if(hasListener && event.getAction() == MotionEvent.ACTION_DOWN) {
			float pointX = event.getX();
			float pointY = event.getY();
			
			// Map the touched area from view pixels to the camera's -1000..1000 coordinate space
			Rect rect = new Rect((int) (pointX - 100), (int) (pointY - 100), (int) (pointX + 100), (int)(pointY + 100));
			// Integer math truncates. For example, with a 1000x2000 view and a touch at
			// (500,1000), rect is (400,900,600,1100) and focusArea is (-200,-100,200,100).
			Rect focusArea = new Rect((rect.left * 2000 / getWidth()) - 1000, (rect.top * 2000 / getHeight()) - 1000, (rect.right * 2000 / getWidth()) - 1000, (rect.bottom * 2000 / getHeight()) - 1000);
			cameraPreview.focusOnArea(focusArea);
			
			// The highlight is given the unscaled view-pixel rect, not focusArea.
			if(hasDrawingView) {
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
		// Returning false leaves the down unconsumed, so the rest of the gesture is not delivered
		// here.
		return false;

	}
	
	/**
	 * Must be called before touches can request focus.
	 */
	public void setListener (LenxCameraPreview2 lenxCameraPreview) {
		this.cameraPreview = lenxCameraPreview;
		this.hasListener = true;
	}
	
	public void setDrawingView (LenxDrawingView drawingView) {
		this.drawingView = drawingView;
		this.hasDrawingView = true;
	}

}
