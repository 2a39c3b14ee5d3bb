/*
 * Implements ImageProcessor with native methods from the LenxLongEx library, each call wrapped in
 * Observable.defer so the native work runs on subscription. The accumulate methods pass a
 * FrameBuffer's size, YUV bytes and lazily created float buffer to the native accumulate and then
 * emit the same frame. That float buffer is the state carried between frames. The convert methods
 * run a native scale step from the float buffer into one int per pixel and build a new ARGB_8888
 * Bitmap from the result.
 */
package com.obnelor.lenx.processing;

import android.graphics.Bitmap;
import com.obnelor.lenx.core.LogHelper;
import rx.Observable;
import rx.functions.Func0;

public class OpenCVImageProcessingAPI implements ImageProcessor {

    static {
        // Runs once when the class is initialized, before any native method can be called; if the
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("LenxLongEx");
        LogHelper.logInfo("OpenCVIPAPI", "Native library loaded");
    }

    public OpenCVImageProcessingAPI() {

    }



    @Override
    public Observable<Bitmap> processToBitmap(final FrameBuffer frame, final double alpha) {

        return null;
    }

    @Override
    public Observable<FrameBuffer> accumulate2(final FrameBuffer frame, final double alpha) {
        // Deferred, so nothing runs until subscription, and each subscription repeats the native
        // call on the frame's current buffers.
        return Observable.defer(new Func0<Observable<FrameBuffer>>() {

            @Override
            public Observable<FrameBuffer> call() {
                accumulate(frame.getWidth(),
                        frame.getHeight(),
                        frame.getYuvData(),
                        frame.getRgbFloats(),
                        alpha);
                return Observable.just(frame);
            }
        });
    }

    @Override
    public Observable<FrameBuffer> accumulateQueued(final FrameBuffer frame, final double alpha) {
        // Same body as accumulate2: the native call runs on subscription and the same frame is
        // emitted.
        return Observable.defer(new Func0<Observable<FrameBuffer>>() {

            @Override
            public Observable<FrameBuffer> call() {
                accumulate(frame.getWidth(),
                        frame.getHeight(),
                        frame.getYuvData(),
                        frame.getRgbFloats(),
                        alpha);
                return Observable.just(frame);
            }
        });
    }

    @Override
    public Observable<Bitmap> convertToBitmap(final FrameBuffer frame) {
        return Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                // One packed int per pixel, e.g. 307200 for 640x480; the native call fills it, and
                // it is copied into a new bitmap with a stride equal to the width.
                int[] outData = new int[frame.getWidth()*frame.getHeight()];
                convertScale(frame.getWidth(), frame.getHeight(), frame.getRgbFloats(), outData);
                Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.setPixels(outData, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                return Observable.just(bitmap);
            }
        });
    }

    @Override
    public Observable<Bitmap> convertToBitmapFast(final FrameBuffer frame) {
        return Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                int[] outData = new int[frame.getWidth()*frame.getHeight()];
                // Same as convertToBitmap but calls the convertScale2 native routine; a new Bitmap
                // is created on every subscription.
                convertScale2(frame.getWidth(), frame.getHeight(), frame.getRgbFloats(), outData);
                Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.setPixels(outData, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                return Observable.just(bitmap);
            }
        });
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }

    /**
     * Implemented in the native library loaded above; the callers in this class do not use the
     * boolean result.
     */
    public native boolean accumulate(int width, int height, byte[] data, float[] bufferData, double alpha);
    public native boolean convertScale(int width, int height, float[] inData, int[] outData);
    public native boolean convertScale2(int width, int height, float[] inData, int[] outData);
}
