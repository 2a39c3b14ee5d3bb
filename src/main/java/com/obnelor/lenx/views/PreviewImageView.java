/*
 * Measures through PreviewView.fit to the largest size of its stored ratio within the bounds.
 * Until a ratio with two nonzero sides is set, it takes the full offered size.
 */
package com.obnelor.lenx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the live-preview frames over the camera preview, measured to the same aspect ratio.
 */
public class PreviewImageView extends ImageView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With bounds of 1080 by 1920 and a ratio of 3:4, 1080 is less than 1920 * 3 / 4 = 1440,
        // so it measures 1080 by 1440.
        int[] size = PreviewView.fit(widthMeasureSpec, heightMeasureSpec, ratioWidth, ratioHeight);
        setMeasuredDimension(size[0], size[1]);
    }
}
