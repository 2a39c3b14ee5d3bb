package com.obnelor.lenx;

import android.graphics.Rect;

/**
 * A camera shown on a PreviewSurfaceView, which hands it the touched area to focus on.
 */
public interface LenxCameraPreview2 {
    /**
     * The area is in the camera's coordinates, -1000..1000 on both axes.
     */
    void focusOnArea(Rect area);
}
