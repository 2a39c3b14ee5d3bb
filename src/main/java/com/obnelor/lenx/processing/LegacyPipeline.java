/*
 * Runs the same convert-then-accumulate flow as AllocationPipeline but converts NV21 to RGBA with
 * the platform ScriptIntrinsicYuvToRGB. setup releases and reallocates the NV21 input and two RGBA
 * allocations shaped by outputBitmap, then binds the input to the intrinsic, so process must come
 * after it. Each process call copies a frame in, converts it into outAllocation and hands that to
 * the Accumulator with rgbAllocation. generateBitmap copies rgbAllocation into outputBitmap for
 * getBitmap.
 */
package com.obnelor.lenx.processing;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import com.obnelor.lenx.Accumulator;
import com.obnelor.lenx.core.LogHelper;

/**
 * The lint API-level check is suppressed; RenderScriptProcessor.create constructs this class only
 * for JELLY_BEAN_MR2 up to below LOLLIPOP.
 */
@SuppressLint("NewApi")
public class LegacyPipeline implements RsPipeline{

    private RenderScript renderScript;

    private ScriptIntrinsicYuvToRGB yuvConverter;
    private Allocation inAllocation;
    private Allocation rgbAllocation;
    private Allocation outAllocation;
    /**
     * setup never recreates this object, so the alpha set earlier stays in effect across
     * reallocations.
     */
    private Accumulator alphaFilter;

    private int width;
    private int height;
    private Bitmap outputBitmap;

    public LegacyPipeline(RenderScript rs) {
        this.renderScript = rs;
        this.alphaFilter = new Accumulator(this.renderScript);
        // The intrinsic's output element is RGBA_8888, matching the four-byte cells of the
        // bitmap-backed output allocation it writes in process.
        this.yuvConverter = ScriptIntrinsicYuvToRGB.create(this.renderScript,
                Element.RGBA_8888(this.renderScript));
    }

    @Override
    public void reinitialize() {
        // Does nothing until allocateBuffers has recorded a non-zero size; afterwards it rebuilds
        // everything at that size.
        if (width != 0 && height != 0) {
            setup(width, height);
        }
    }

    @Override
    public void setup(int width, int height) {
        // Old allocations are destroyed before new ones of the requested size are created, so a
        // size change leaves no stale buffers bound.
        release();
        allocateBuffers(width, height);
    }

    /**
     * allocate the RS allocation.
     */
    public void allocateBuffers(int width, int height) {
        Log.i("RSLenxLegacyCamera", "Setting up Renderscript");
        // Only matters when allocateBuffers is called without setup: the old output allocation is
        // destroyed and nulled before it is replaced.
        if (outAllocation != null) {
            outAllocation.destroy();
            outAllocation = null;
        }

        this.height = height;
        this.width = width;

        // outAllocation receives the converted frame and rgbAllocation is what generateBitmap
        // copies out; both have the bitmap's width x height ARGB_8888 layout.
        outputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        outAllocation = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        rgbAllocation = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        if (outAllocation != null) {
            Log.i("RSLenxLegacyCamera", "mAllocationOut set");
        }


        // NV21 type of the same size; a full frame in this format is width*height*3/2 bytes, e.g.
        // 3110400 for 1920x1080.
        Type.Builder yuvBuilder = new Type.Builder(renderScript, Element.YUV(renderScript));
        yuvBuilder.setX(this.width);
        yuvBuilder.setY(this.height);
        yuvBuilder.setYuvFormat(ImageFormat.NV21);
        inAllocation = Allocation.createTyped(renderScript, yuvBuilder.create(), Allocation.USAGE_SCRIPT);


        // Rebinding is required because each setup creates a new input allocation, and the
        // intrinsic reads from whichever one was set last.
        yuvConverter.setInput(inAllocation);
        if (inAllocation != null) {
            Log.i("RSLenxLegacyCamera", "mAllocationIn set");
        }
    }

    /**
     * Set the alpha filter parameter
     *
     * @param alpha alpha value
     */
    public int setAlpha(float alpha) {
        // Returns 1 if the value reached the Accumulator and 0 if there is none.
        if (alphaFilter != null) {
            Log.i("RSLenxLegacyCamera", "alpha set to = " + String.valueOf(alpha));
            alphaFilter.setAlpha(alpha);
            return 1;
        }
        return 0;
    }

    /**
     * Give the yuv bytearray to yuv->rgba script. Then accumulate the rgba output
     * into the rgb allocation
     *
     * @param data yuv data byte array
     */
    public void process(byte[] data) {
        Log.i("RSLenxLegacyCamera", "Execute RS");
        // Null data is logged and ignored, so the accumulated state is unchanged.
        if (data == null) {
            Log.i("RSLenxLegacyCamera", "null data passed");
            return;
        }

        if (outAllocation == null) {
            Log.i("RSLenxLegacyCamera", "mAllocationOut is null");
        }

        long l0 = System.currentTimeMillis();
        LogHelper.logInfo(this, "Execute RS. data size: "+ data.length);

        // Steps run in a fixed order: copy into the NV21 input, convert into outAllocation, then
        // pass outAllocation and rgbAllocation to the Accumulator, each reading what the previous
        // step wrote.
        inAllocation.copyFrom(data);

        LogHelper.logInfo(this, "convert to rgb");
        long l1 = System.currentTimeMillis();
        yuvConverter.forEach(outAllocation);

        LogHelper.logInfo(this, "accumulate");
        long l2 = System.currentTimeMillis();
        alphaFilter.accumulate(outAllocation, rgbAllocation);
        long l3 = System.currentTimeMillis();

        // The deltas are wall-clock milliseconds for the copy, conversion and accumulation steps.
        LogHelper.logInfo(this, "time to copy: "+(l1-l0));
        LogHelper.logInfo(this, "time to convert to rgb: "+(l2-l1));
        LogHelper.logInfo(this, "time to accumulate: "+(l3-l2));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Destroy all the allocations
     */
    public void release() {
        // Allocations are nulled after destroy; width, height and outputBitmap are kept, so
        // reinitialize can rebuild at the same size.
        if (inAllocation != null) {
            inAllocation.destroy();
            inAllocation = null;
        }

        if (outAllocation != null) {
            outAllocation.destroy();
            outAllocation = null;
        }

        if (rgbAllocation != null) {
            rgbAllocation.destroy();
            rgbAllocation = null;
        }
    }

    @Override
    public int generateBitmap() {
        // -1 means no allocations exist (before setup or after release); otherwise rgbAllocation
        // is copied into the shared outputBitmap and 1 is returned.
        if (outAllocation == null) {
            return -1;
        }

        Log.i("RSLenxLegacyCamera", "generating bitmap");
        rgbAllocation.copyTo(this.outputBitmap);
        Log.i("RSLenxLegacyCamera", "Bitmap generated");
        return 1;
    }

    @Override
    public Bitmap getBitmap() {
        // Returns the same Bitmap instance every time until the next allocateBuffers; later
        // generateBitmap calls overwrite its pixels.
        return outputBitmap;
    }
}
