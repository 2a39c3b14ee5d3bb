/*
 * Contract for asynchronous frame processing: the accumulate methods fold a FrameBuffer's YUV data
 * in, the convert methods produce a Bitmap, and reset and release manage resources.
 */
package com.obnelor.lenx.processing;

import android.graphics.Bitmap;
import rx.Observable;

public interface ImageProcessor {

    void reset();
    void release();

    Observable<FrameBuffer> accumulate2(FrameBuffer frame, double alpha);
    Observable<Bitmap> convertToBitmap(FrameBuffer frame);
    Observable<Bitmap> convertToBitmapFast(FrameBuffer frame);
    Observable<FrameBuffer> accumulateQueued(FrameBuffer frame, double alpha);
    Observable<Bitmap> processToBitmap(FrameBuffer frame, double alpha);
}
