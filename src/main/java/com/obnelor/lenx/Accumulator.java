package com.obnelor.lenx;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Wrapper around the compiled accumulator script (src/main/rs/accumulator.rs), with its alpha
 * variable and root kernel reached by slot index. Each accumulate adds the converted frame,
 * weighted by alpha, into the running allocation.
 */
public class Accumulator extends ScriptC {

    public Accumulator(RenderScript rs) {
        // The resource is looked up by name at runtime, as YuvToRgbScript does.
        super(rs, rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier(
                        "accumulator", "raw", rs.getApplicationContext().getPackageName()));
    }

    public synchronized void setAlpha(float alpha) {
        setVar(SCRIPT_ALPHA_VAR, alpha);
    }

    /**
     * The root kernel reads each running pixel and writes it back with the frame's pixel added.
     */
    public void accumulate(Allocation frame, Allocation running) {
        forEach(SCRIPT_ROOT, frame, running, null);
    }

    // slot indices of the alpha variable and the root kernel in the compiled script
    private static final int SCRIPT_ALPHA_VAR = 0;
    private static final int SCRIPT_ROOT = 0;
}
