/*
 * Adapts two RsPipeline instances to the Rx ImageProcessor contract, and create picks
 * LegacyPipeline or AllocationPipeline by API level. primary serves the accumulate and convert
 * calls. processToBitmap runs a whole process-then-render chain on secondary, so the two pipelines
 * keep separate allocations and accumulated results. Every operation is wrapped in
 * Observable.defer, so pipeline work happens when and where the Observable is subscribed.
 */
package com.obnelor.lenx.processing;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.RenderScript;
import com.obnelor.lenx.core.LogHelper;
import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public class RenderScriptProcessor implements ImageProcessor {
    private RsPipeline primary;
    private RsPipeline secondary;

    public RenderScriptProcessor(RsPipeline primary, RsPipeline secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public static RenderScriptProcessor create(RenderScript renderScript) {

        // API 18 to 20 get LegacyPipeline and 21 and up get AllocationPipeline; below 18 this
        // returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new RenderScriptProcessor(new LegacyPipeline(renderScript), new LegacyPipeline(renderScript));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RenderScriptProcessor(new AllocationPipeline(renderScript), new AllocationPipeline(renderScript));
        }
        return null;
    }

    @Override
    public Observable<FrameBuffer> accumulate2(final FrameBuffer frame, final double alpha) {
        return processFrame(primary, frame, alpha);
    }

    @Override
    public Observable<FrameBuffer> accumulateQueued(final FrameBuffer frame, final double alpha) {
        return processFrame(primary, frame, alpha);
    }

    private Observable<FrameBuffer> processFrame(final RsPipeline pipeline,
                                                 final FrameBuffer frame,
                                                 final double alpha) {
        return Observable.defer(new Func0<Observable<FrameBuffer>>() {
            @Override
            public Observable<FrameBuffer> call() {
                long start = System.currentTimeMillis();
                // A pipeline starts at 0x0, so the first non-empty frame triggers setup; a later
                // size change, e.g. 1280x720 after 640x480, reallocates and starts again from
                // fresh buffers.
                if (pipeline.getHeight() != frame.getHeight() || pipeline.getWidth() != frame.getWidth()) {
                    LogHelper.logInfo("RSIPAPI", "reset script");
                    pipeline.setup(frame.getWidth(), frame.getHeight());
                }

                // Alpha is scaled by 1000 before it reaches the pipeline, e.g. 0.05 becomes 50.0f,
                // and it is set again on every frame.
                pipeline.setAlpha((float) (alpha * 1000));
                // Runs synchronously on the subscribing thread; the frame itself is emitted
                // unchanged once the pipeline has consumed its YUV bytes.
                pipeline.process(frame.getYuvData());
                LogHelper.logInfo("RSIPAPI", "time taken to process frame: " + (System.currentTimeMillis() - start));
                return Observable.just(frame);
            }
        });
    }

    @Override
    public Observable<Bitmap> convertToBitmap(FrameBuffer frame) {
        return renderBitmap(primary, frame);
    }

    @Override
    public Observable<Bitmap> convertToBitmapFast(FrameBuffer frame) {
        return renderBitmap(primary, frame);
    }

    private Observable<Bitmap> renderBitmap(final RsPipeline pipeline, FrameBuffer frame) {
        return Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                // The status from generateBitmap is not used; the emitted bitmap is the pipeline's
                // shared instance, not a copy.
                pipeline.generateBitmap();
                return Observable.just(pipeline.getBitmap());
            }
        });
    }

    @Override
    public Observable<Bitmap> processToBitmap(FrameBuffer frame, double alpha) {
        // Processes and renders on secondary in one chain, so the bitmap reflects the frame just
        // processed and primary's state is left alone.
        return processFrame(secondary, frame, alpha).flatMap(new Func1<FrameBuffer, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(FrameBuffer frameBuffer) {
                return renderBitmap(secondary, frameBuffer);
            }
        });
    }

    @Override
    public void reset() {
        // Rebuilds both pipelines at their last sizes; a pipeline that was never set up is left as
        // is.
        primary.reinitialize();
        secondary.reinitialize();
    }

    @Override
    public void release() {
        // The fields are nulled after release, so this processor cannot be used again afterwards.
        if (primary != null) {
            primary.release();
            primary = null;
        }

        if (secondary != null) {
            secondary.release();
            secondary = null;
        }
    }
}
