package com.obnelor.lenx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview. Once given an aspect ratio, it measures to the largest size of that ratio
 * that fits its bounds.
 */
public class PreviewView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = fit(widthMeasureSpec, heightMeasureSpec, ratioWidth, ratioHeight);
        setMeasuredDimension(size[0], size[1]);
    }

    /**
     * The largest width and height of the given ratio within the measure specs; the specs' own
     * sizes while no ratio is set.
     */
    static int[] fit(int widthMeasureSpec, int heightMeasureSpec, int ratioWidth, int ratioHeight) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            return new int[]{width, height};
        } else if (width < height * ratioWidth / ratioHeight) {
            return new int[]{width, width * ratioHeight / ratioWidth};
        } else {
            return new int[]{height * ratioWidth / ratioHeight, height};
        }
    }
}
