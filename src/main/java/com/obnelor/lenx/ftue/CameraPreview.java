/*
 * Opens the device camera when the preview surface appears, attaches the preview to that surface
 * and releases the camera when the surface goes away, acting as the SurfaceHolder callback that
 * FTUEActivity registers. While the camera is open it keeps the camera's Parameters, and zoomBy
 * and setExposureFromAngle edit those and push them back. The holder saved in surfaceCreated must
 * be set before openCamera runs, because the preview is attached to it there. A failed open is
 * reported back to the activity through onCameraFailed.
 */
package com.obnelor.lenx.ftue;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraPreview implements SurfaceHolder.Callback{
    // preview states
    private static final class State {
        static final int CLOSED = 0;
        static final int OPEN = 1;
    }

    private SurfaceHolder holder;
    private Camera camera = null;

    /**
     * Holds CLOSED or OPEN, but surfaceCreated also stores -1 here when openCamera fails.
     */
    private int previewState = State.CLOSED;

    /**
     * Kept between 1 and the camera's maximum zoom by zoomBy, which adds changes to it rather than
     * setting it directly.
     */
    public int zoomLevel = 1;
    // parameters and values
    public Camera.Parameters parameters;

    private int minExposure = 0;
    private int maxExposure = 0;
    /**
     * Set only when neither the minimum nor the maximum exposure compensation is zero; otherwise
     * setExposureFromAngle never touches the camera.
     */
    private boolean exposureSupported = false;
    private int exposureCompensation = 0;

    private FTUEActivity activity;
    private double dialAngle = 0;

    public CameraPreview(FTUEActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;

        // openCamera returns State.OPEN on success and -1 on any failure, so this one check covers
        // both a camera that cannot be opened and a surface that cannot be attached.
        previewState = openCamera(1);
        if (previewState == -1) {
            activity.onCameraFailed();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Releases any camera already open so only one instance is held, then returns -1 unless the
     * camera is opened and attached to the saved holder.
     */
    private int openCamera(int backFront) {
        int res = -1;
        if (previewState == State.OPEN) {
            releaseCamera();
        }

        boolean open = false;

        try {
            camera = Camera.open(0);
            open = true;
        } catch (RuntimeException e) {
            Log.i("FTUECameraPreview", "Could not open CAMERA_FACING_BACK. Now Trying for 0 index");
            open = false;
        }

        if (!open) {
            try {
                camera = Camera.open(0);
                open = true;
            } catch (RuntimeException e) {
                Log.i("FTUECameraPreview", "coudl not open camera");
                e.printStackTrace();
                open = false;
            }
        }

        if (!open) {
            releaseCamera();
        } else {
            if (camera != null) {
                camera.startPreview();
                parameters = camera.getParameters();
                //reload all the values of the supported features
                minExposure = parameters.getMinExposureCompensation();
                maxExposure = parameters.getMaxExposureCompensation();

                if (minExposure != 0 && maxExposure != 0) {
                    exposureSupported = true;
                }

                // If the surface cannot be attached, the camera is released here and -1 is
                // returned while previewState is left as it was.
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    camera.release();
                    camera = null;
                    return res;
                }

                // Parameters are fetched again after attaching, so later zoom and exposure edits
                // start from the camera's current settings.
                parameters = camera.getParameters();
                previewState = State.OPEN;
                res = State.OPEN;

            }
        }

        return res;
    }

    /**
     * Can be called repeatedly: camera is nulled after release, so a second call only resets the
     * state to CLOSED. The preview is stopped and its callback cleared before release.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        previewState = State.CLOSED;
    }

    /**
     * The change is added to zoomLevel, truncated to an int and clamped to 1..getMaxZoom; for
     * example level 4 with change -6.0 gives -2, which is clamped to 1. A NullPointerException,
     * such as when no parameters have been loaded yet, is only logged.
     */
    public void zoomBy(float change) {
        try {
            Log.v("Zoom", "Yes executed1");
            if (parameters.isZoomSupported()) {

                Log.i("CamPreviewActivity", "zoom = " + String.valueOf(change));
                int maxZoom = parameters.getMaxZoom();
                zoomLevel = (int) (zoomLevel + change);
                if (zoomLevel > maxZoom) {
                    zoomLevel = maxZoom;
                }
                if (zoomLevel < 1) {
                    zoomLevel = 1;
                }

                Log.v("Zoom", "Yes executed2");
                parameters.setZoom(zoomLevel);
                camera.setParameters(parameters);
            }
        } catch (NullPointerException ex) {
            Log.v("ZoomError", ex.toString() + " " + String.valueOf(zoomLevel));
        }
    }

    /**
     * Expects an angle in 0..144, as FTUEActivity.onDialRotated produces, and maps it linearly
     * onto minExposure..maxExposure: with a range of -12..12, angle 72 gives 72*24/144 - 12 = 0
     * and 144 gives 12. Always returns 1.
     */
    public int setExposureFromAngle(double newangle) {
        dialAngle = -newangle + 72;
        if (exposureSupported) {
            exposureCompensation = (int) (newangle * (maxExposure - minExposure) / (72 + 72)) + minExposure;

            if (camera != null) {
                parameters.setExposureCompensation(exposureCompensation);
                camera.setParameters(parameters);
            }
        }
        return 1;
    }

    /**
     * Portrait turns the preview by 90 degrees and landscape by 0; any other value leaves it as it
     * is. The camera must be open.
     */
    public void setOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(0);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }
    }
}
