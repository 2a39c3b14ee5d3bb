/*
 * Converts NV21 camera frames to RGBA with the custom YuvToRgbScript and passes each result to an
 * Accumulator, using RenderScript allocations sized for one frame. setup (or allocateBuffers) must
 * run before process. It creates the NV21 input allocation and two RGBA allocations shaped by
 * outputBitmap, and it binds the input to the converter. process copies bytes in, converts them
 * into outAllocation and hands that to the Accumulator along with rgbAllocation. generateBitmap
 * then copies rgbAllocation into outputBitmap, which getBitmap returns. width and height stay 0
 * until the first allocation, and reinitialize uses that to tell whether there is anything to
 * rebuild.
 */
package com.obnelor.lenx.processing;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import com.obnelor.lenx.Accumulator;
import com.obnelor.lenx.core.LogHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AllocationPipeline implements RsPipeline {
    private RenderScript renderScript;

    private YuvToRgbScript yuvConverter;
    private Allocation inAllocation;
    private Allocation rgbAllocation;
    private Allocation outAllocation;
    /**
     * Created once in the constructor and never recreated by setup or release, so an alpha set
     * earlier stays in effect after buffers are reallocated.
     */
    private Accumulator alphaFilter;

    /**
     * Zero until allocateBuffers first runs; RenderScriptProcessor compares these with each
     * frame's size to decide whether to call setup.
     */
    private int width;
    private int height;
    /**
     * Reused until the next allocateBuffers, so every generateBitmap overwrites the same Bitmap
     * that earlier getBitmap callers hold.
     */
    private Bitmap outputBitmap;

    public AllocationPipeline(RenderScript rs) {
        this.renderScript = rs;

        this.alphaFilter = new Accumulator(renderScript);
        this.yuvConverter = new YuvToRgbScript(renderScript);
    }

    @Override
    public void reinitialize() {
        // Before the first setup both sizes are 0, so this does nothing; afterwards it rebuilds
        // all allocations at the last size.
        if (width != 0 && height != 0) {
            setup(width, height);
        }
    }

    @Override
    public void setup(int width, int height) {
        LogHelper.logInfo(this, "reset");
        // Old allocations are destroyed first, so switching sizes does not keep the previous
        // frame's buffers alive.
        release();
        allocateBuffers(width, height);
    }

    /**
     * allocate the RS allocation.
     */
    public void allocateBuffers(int width, int height) {
        LogHelper.logInfo(this, "Setting up Renderscript: "+width+", "+height);
        // Covers direct calls that skip setup: the previous output allocation is freed before it
        // is replaced.
        if (outAllocation != null) {
            outAllocation.destroy();
        }

        this.height = height;
        this.width = width;

        // Both RGBA allocations take their type from this ARGB_8888 bitmap: width x height cells
        // of four bytes, which YuvToRgbScript's U8_4 check accepts.
        outputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        outAllocation = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        rgbAllocation = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        if (outAllocation != null) {
            LogHelper.logInfo(this, "mAllocationOut set");
        }


        // The input is an NV21 YUV type of the same size; a full NV21 frame is width*height*3/2
        // bytes, e.g. 460800 for 640x480.
        Type.Builder yuvBuilder = new Type.Builder(renderScript, Element.YUV(renderScript));
        yuvBuilder.setX(this.width);
        yuvBuilder.setY(this.height);
        yuvBuilder.setYuvFormat(ImageFormat.NV21);
        inAllocation = Allocation.createTyped(renderScript, yuvBuilder.create(), Allocation.USAGE_SCRIPT);


        // Binding must follow creation of the new input allocation, or the script would keep
        // referring to the allocation that release destroyed.
        yuvConverter.setInput(inAllocation);
        LogHelper.logInfo(this, "type: "+ inAllocation.getElement().getDataType());
        if (inAllocation != null) {
            LogHelper.logInfo(this, "mAllocationIn set");
        }
    }

    /**
     * Set the alpha filter parameter
     *
     * @param alpha alpha value
     */
    public int setAlpha(float alpha) {
        // Returns 1 when the value was forwarded to the Accumulator and 0 when there is no
        // Accumulator.
        if (alphaFilter != null) {
            LogHelper.logInfo(this, "alpha set to = " + String.valueOf(alpha));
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
        // Null input, or a pipeline not yet set up or already released, is logged and skipped,
        // leaving the accumulated state untouched.
        if (data == null) {
            LogHelper.logError(this, "null data passed");
            return;
        }

        if (outAllocation == null) {
            LogHelper.logError(this, "mAllocationOut is null");
            return;
        }

        long l0 = System.currentTimeMillis();
        LogHelper.logInfo(this, "Execute RS. data size: "+ data.length);

        // Each step reads what the previous one wrote: bytes into the input allocation, conversion
        // into outAllocation, then the Accumulator reads outAllocation.
        inAllocation.copyFrom(data);

        LogHelper.logInfo(this, "convert to rgb");
        long l1 = System.currentTimeMillis();
        yuvConverter.process(outAllocation);

        LogHelper.logInfo(this, "accumulate");
        long l2 = System.currentTimeMillis();
        // rgbAllocation is the allocation generateBitmap later copies to the bitmap; nothing here
        // clears it between calls to process.
        alphaFilter.accumulate(outAllocation, rgbAllocation);
        long l3 = System.currentTimeMillis();
        LogHelper.logInfo(this, "execution done");
        // The three deltas split the wall-clock time of process into copy, conversion and
        // accumulation, in milliseconds.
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
        // Only the allocations are freed; width, height and outputBitmap are kept, so reinitialize
        // can rebuild at the same size afterwards.
        LogHelper.logInfo(this, "Release");
        // Each allocation is nulled after destroy, so a repeated release skips it and the null
        // checks in process and generateBitmap see the released state.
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
        // Returns -1 when nothing is allocated; otherwise copies rgbAllocation into outputBitmap
        // and returns 1.
        if (outAllocation == null) {
            return -1;
        }

        LogHelper.logInfo(this, "generating bitmap");
        rgbAllocation.copyTo(outputBitmap);
        LogHelper.logInfo(this, "Bitmap generated");
        return 1;
    }

    @Override
    public Bitmap getBitmap() {
        // Returns the shared bitmap itself, not a copy; its pixels change on the next
        // generateBitmap.
        return outputBitmap;
    }
}
