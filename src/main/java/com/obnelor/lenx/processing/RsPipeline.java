/*
 * Contract for a RenderScript frame pipeline: setup sizes the buffers, process consumes YUV
 * frames, and generateBitmap fills what getBitmap returns.
 */
package com.obnelor.lenx.processing;

import android.graphics.Bitmap;

public interface RsPipeline {
    void setup(int width, int height);
    int setAlpha(float alpha);
    void process(byte[] yuvData);
    int getWidth();
    int getHeight();
    void release();
    int generateBitmap();
    void reinitialize();
    Bitmap getBitmap();

}
