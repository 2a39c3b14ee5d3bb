/*
 * Wraps a compiled RenderScript kernel loaded from the raw resource yuv2rgb. setInput binds the
 * YUV input allocation to a script global, and process launches the kernel to write RGBA into the
 * given output.
 */
package com.obnelor.lenx.processing;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class YuvToRgbScript extends ScriptC {

    private Element rgbaElement;
    private Element allocationElement;
    private Allocation inputAllocation;

    public YuvToRgbScript(RenderScript rs) {
        // Resolves the raw resource by name in the app's own package; getIdentifier returns 0 when
        // no such resource exists.
        this(rs, rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier(
                        "yuv2rgb", "raw", rs.getApplicationContext().getPackageName()));
    }

    public YuvToRgbScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);

        allocationElement = Element.ALLOCATION(rs);
        rgbaElement = Element.U8_4(rs);
    }

    public synchronized void setInput(Allocation ain) {
        // The kernel reads its input from this global, which is why forEach below passes no input
        // allocation.
        setVar(SCRIPT_IN_VAR, ain);
        inputAllocation = ain;
    }

    public void process(Allocation out) {
        launchKernel(out, null);
    }

    public void launchKernel(Allocation aout, Script.LaunchOptions sc) {
        // Only outputs compatible with four unsigned bytes per cell pass this check, as
        // allocations from an ARGB_8888 bitmap do.
        if (!aout.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(SCRIPT_FOREACH, (Allocation) null, aout, null, sc);
    }

    // slot indices of the input variable and the kernel in the compiled script
    private static final int SCRIPT_IN_VAR = 0;
    private static final int SCRIPT_FOREACH = 1;
}
