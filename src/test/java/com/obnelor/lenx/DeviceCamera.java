package com.obnelor.lenx;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's old-API camera (registered in robolectric.properties): Robolectric's camera that
 * also remembers the one opened last, so its sensor can deliver frames to it.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static Camera opened;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        // this device's cameras zoom, as the old API describes it
        Camera.Parameters parameters = opened.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        opened.setParameters(parameters);
        return opened;
    }

    static Camera opened() {
        return opened;
    }

    static Camera.Parameters parameters() {
        return opened.getParameters();
    }

    /** One preview frame from the sensor, to the callback the app registered. */
    static void deliver(byte[] nv21) {
        shadowOf(opened).invokePreviewCallback(nv21);
    }
}
