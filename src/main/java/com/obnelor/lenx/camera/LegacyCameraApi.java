/*
 * Drives the android.hardware.Camera API: it opens a front or back camera, picks a preview size,
 * and feeds NV21 preview frames through an ImageProcessor that accumulates them into a
 * FrameBuffer. The calls work in order: the TextureView surface arrives through SurfaceListener,
 * then openCamera(int, PreviewSize) binds the camera to it and reports a CameraSettings, then
 * startPreview arms accumulation. Frames come in on the camera callback and are accumulated one at
 * a time on a computation thread, gated by the state field. When saving is on, each result is
 * converted to a Bitmap and handed to the listener on the main thread.
 */
package com.obnelor.lenx.camera;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.obnelor.lenx.TextureCameraPreview;
import com.obnelor.lenx.core.LogHelper;
import com.obnelor.lenx.processing.FrameBuffer;
import com.obnelor.lenx.processing.ImageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(19)
public class LegacyCameraApi implements CameraApi, TextureCameraPreview {

    private Camera camera;
    private ImageProcessor processor;
    private boolean running = false;
    private boolean sizeSupported = false;
    private Camera.Parameters parameters;
    private CameraListener listener;
    private int minExposure = 0;
    private int maxExposure = 0;
    private boolean exposureSupported = false;
    private int zoomStep = 0;
    private int maxZoom = 0;
    private boolean zoomSupported = false;
    private boolean saveFrames = false;

    private PreviewFrameCallback frameCallback = new PreviewFrameCallback();
    private SurfaceListener surfaceListener = new SurfaceListener();

    /**
     * Requested preview size. openCamera(int) replaces it with the widest supported size when the
     * camera does not list it, and the frame buffer and callback buffer sizes are derived from it.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private int pendingRelease;
    /**
     * State codes seen here: 0 closed, 1 buffer mismatch, 2 opened, 3 ready for a frame, 4 a frame
     * is being accumulated. Frames arrive on the camera's thread and results on another, so it is
     * volatile.
     */
    private volatile int state;
    /**
     * Set by SurfaceListener when the surface becomes available. openCamera(int) passes whatever
     * is stored here to setPreviewTexture, so it is still null if the camera is opened before the
     * surface arrives.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Stores 0 when hardware camera 1 was opened and 1 when hardware camera 0 was opened. This
     * value, not the hardware id, goes into CameraSettings.setCameraId.
     */
    private int cameraFacing;
    /**
     * Frame being accumulated. startPreview replaces it with a fresh buffer, and each accumulation
     * result replaces it again.
     */
    private FrameBuffer currentFrame;

    @Override
    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageProcessor(ImageProcessor processor) {
        this.processor = processor;
    }

    @Override
    public int getState() {
        return 0;
    }

    // Returns 1 when the camera is ready, -1 when it could not be opened.
    private int openCamera(int cameraFacing) {
        boolean cameraFound = false;

        // pendingRelease is 1 once a camera has been opened, so a reopen releases it first.
        if (pendingRelease == 1) {
            closeCamera();
        }

        // Facing 0 opens hardware camera id 1, and any other value opens id 0. A failed open is
        // tried once more with the same id before giving up with -1.
        if (cameraFacing == 0) {
            try {
                camera = Camera.open(1);
                cameraFound = true;
                this.cameraFacing = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!cameraFound) {
                try {
                    camera = Camera.open(1);
                    cameraFound = true;
                    this.cameraFacing = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!cameraFound) {
                return -1;
            }

        } else {
            try {
                camera = Camera.open(0);
                cameraFound = true;
                this.cameraFacing = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!cameraFound) {
                try {
                    camera = Camera.open(0);
                    cameraFound = true;
                    this.cameraFacing = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!cameraFound) {
                return -1;
            }
        }

        if (camera == null) {
            return -1;
        }
        pendingRelease = 1;

        parameters = camera.getParameters();

        minExposure = parameters.getMinExposureCompensation();
        maxExposure = parameters.getMaxExposureCompensation();
        // Exposure counts as supported only when both bounds are nonzero: -12..12 gives true, 0..0
        // gives false.
        exposureSupported = minExposure != 0 && maxExposure != 0;

        maxZoom = parameters.getMaxZoom();
        zoomSupported = parameters.isZoomSupported();

        LogHelper.logInfo("LegacyCameraAPI", "exposure values: " + minExposure + ", "
                + maxExposure);

        sizeSupported = supportsPreviewSize(parameters, new CameraSettings.PreviewSize(previewWidth, previewHeight));

        LogHelper.logInfo("LegacyCameraAPI", "is size supported: " +
                sizeSupported);
        // After this block previewWidth and previewHeight always hold a size the camera lists,
        // either the requested one or the widest one.
        if (!sizeSupported) {
            Camera.Size size = findLargestPreviewSize(camera);

            previewWidth = size.width;
            previewHeight = size.height;
        }

        parameters.setPreviewSize(previewWidth, previewHeight);


        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
            return -1;
        }

        camera.startPreview();

        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallbackWithBuffer(frameCallback);

            // NV21 uses 12 bits per pixel, so 1280 x 720 needs 1280*720*12/8 = 1,382,400 bytes per
            // buffer. Four such buffers are queued so the camera has one to fill while others are
            // still being handled.
            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < 4; i++) camera.addCallbackBuffer(new byte[bufferSize]);
            state = 2;

        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
            return -1;
        }

        // Settings are reported only when a listener is set. In the supported list, the entry
        // matching the chosen preview size is marked selected.
        if (listener != null) {
            CameraSettings settings = new CameraSettings();
            settings.setPreviewSize(new CameraSettings.PreviewSize(previewWidth, previewHeight));
            settings.setDefaultSize(new CameraSettings.PreviewSize(previewWidth, previewHeight));
            settings.setMaxExposure(maxExposure);
            settings.setMinExposure(minExposure);
            settings.setExposureSupported(exposureSupported);
            settings.setZoomSupported(zoomSupported);
            settings.setMaxZoom(maxZoom);
            settings.setCameraId(this.cameraFacing);

            List<CameraSettings.PreviewSize> list = new ArrayList<>();
            for (Camera.Size size: parameters.getSupportedPreviewSizes()) {
                list.add(new CameraSettings.PreviewSize(size.width, size.height,
                        (previewWidth == size.width && previewHeight == size.height)));
            }

            settings.setSupportedSizes(list);

            listener.onSettingsReady(settings);
        }

        LogHelper.logInfo("LegacyCameraAPI", "camera initialized");

        return 1;
    }

    /**
     * Stops and releases the camera, and resets state to 0, only when a camera is open; the
     * current frame is cleared either way. pendingRelease stays 1, so a later open calls this
     * again and finds camera null.
     */
    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();

            camera = null;

            state = 0;
        }

        if (currentFrame != null) {
            currentFrame.clear();
        }
    }

    /**
     * Picks the widest supported size. On equal widths the first one listed is kept and height is
     * not compared: 1920x1080 listed before 1920x1088 gives 1920x1080.
     */
    private Camera.Size findLargestPreviewSize(Camera camera) {
        List<Camera.Size>  sizes = camera.getParameters().getSupportedPreviewSizes();

        int index = 0;
        int maxWidth = 0;
        Camera.Size size;
        for (int i = 0; i < sizes.size(); i++) {
            size = sizes.get(i);
            if (size.width > maxWidth) {
                maxWidth = size.width;
                index = i;
            }
        }

        return sizes.get(index);
    }

    private boolean supportsPreviewSize(Camera.Parameters parameters, CameraSettings.PreviewSize size) {
        // Looks for an exact width and height match in the camera's supported list.
        for (Camera.Size s: parameters.getSupportedPreviewSizes()) {
            if (s.width == size.getWidth() && s.height == size.getHeight()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean startPreview() {
        // Starting the preview discards any earlier accumulation: the old frame is cleared, the
        // processor reset and a new buffer of the current preview size made. State 3 then lets the
        // next frame callback begin accumulating.
        if (currentFrame != null) {
            currentFrame.clear();
        }

        if (processor != null) processor.reset();

        currentFrame = new FrameBuffer(previewWidth, previewHeight);
        setRunning(true);
        setState(3);
        return true;
    }


    private void setRunning(boolean running) {
        this.running = running;
    }

    private void setState(int state) {
        this.state = state;
    }

    @Override
    public boolean stopPreview() {
        // Only clears running, so frame callbacks stop accumulating while the camera keeps
        // delivering frames and state is left as it was.
        setRunning(false);

        return true;
    }

    @Override
    public TextureView.SurfaceTextureListener getSurfaceListener() {
        return surfaceListener;
    }

    @Override
    public void openCamera(int cameraFacing, CameraSettings.PreviewSize previewSize) {
        // The requested size is written to the fields first so openCamera(int) tries it. The int
        // result is only logged, so a caller learns of failure through isOpen or through
        // onSettingsReady never arriving.
        previewWidth = previewSize.getWidth();
        previewHeight = previewSize.getHeight();

        int cameraOpen = openCamera(cameraFacing);
        LogHelper.logInfo("LegacyCameraAPI", "camera opened: " + cameraOpen);
    }

    @Override
    public void release() {
        closeCamera();
    }

    @Override
    public boolean isOpen() {
        return (camera != null);
    }

    @Override
    public boolean setZoom(int zoom) {
        // Uses the parameters object cached by openCamera(int), so other changes already made to
        // it, such as exposure, are sent again as well.
        if (zoomSupported) {
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setPreviewSize(CameraSettings.PreviewSize previewSize) {
        // The new size takes effect through previewWidth and previewHeight, which openCamera(int)
        // reads when it reopens the camera below; this local parameters object is never applied.
        // When the size is not supported, the fields keep their old values and the camera reopens
        // at the old size.
        Camera.Parameters parameters = camera.getParameters();

        sizeSupported = supportsPreviewSize(parameters, previewSize);
        if (sizeSupported) {
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            previewWidth = previewSize.getWidth();
            previewHeight = previewSize.getHeight();

            LogHelper.logInfo(this, "set new size: " + previewSize.getWidth() + ", " + previewSize.getHeight());
        }

        openCamera(1);

        return sizeSupported;
    }

    @Override
    public boolean setExposureCompensation(int exposureComp) {
        if (exposureSupported) {
            parameters.setExposureCompensation(exposureComp);
            camera.setParameters(parameters);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setSaveFrames(boolean save, ImageProcessor processor) {
        // Only the flag is stored. The accumulation result handler reads it after each frame to
        // decide whether to publish a Bitmap.
        saveFrames = save;

        return true;
    }

    @Override
    public boolean switchCamera(int cameraFacing) {
        return false;
    }

    /**
     * Focuses on the area, given in the camera's -1000..1000 coordinates.
     */
    @Override
    public void focusOnArea(Rect area) {
        if (camera != null) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
            camera.autoFocus(null);
        }
    }

    /**
     * Runs on the camera's callback thread for each filled buffer. A frame is accumulated only
     * while running is true and state is 3, meaning no accumulation is waiting. Either way, a
     * correctly sized buffer goes back to the camera for reuse.
     */
    private class PreviewFrameCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                LogHelper.logError("LegacyCameraAPI", "preview frame data is null");
            } else {
                int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                // A length other than the expected NV21 size means the buffers do not fit the
                // preview size. State 1 then blocks accumulation until startPreview sets 3 again,
                // and this buffer is not returned to the camera.
                if (bufferSize != data.length) {
                    LogHelper.logError("LegacyCameraAPI", "Buffer size mismatch");
                    setState(1);
                    if (listener != null) listener.onBufferMismatch();
                } else {
                    if (running && state == 3) {
                        processFrame(data);
                    }
                    LegacyCameraApi.this.camera.addCallbackBuffer(data);
                }
            }
        }
    }

    @Override
    public Observable<Bitmap> getProcessedFrame() {
        // Returns null when no processor is set or before startPreview has created a frame.
        if (processor == null || currentFrame == null) return null;

        return processor.convertToBitmap(currentFrame);
    }

    /**
     * Moves the state to 4 before subscribing. The result handler, or a failed accumulation, sets
     * it back to 3, so at most one accumulation waits at a time.
     */
    private void processFrame(byte[] data) {
        if (processor == null) {
            LogHelper.logError("LegacyCameraAPI", "processing api is not available");
        } else {
            currentFrame.setYuvData(data);
            setState(4);

            processor.accumulate2(currentFrame, 0.00005)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.computation())
                    .subscribe(new Observer<FrameBuffer>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable t) {
                            setState(3);
                        }

                        @Override
                        public void onNext(FrameBuffer value) {
                            // The accumulated result becomes both the frame getProcessedFrame
                            // converts and the base the next accumulation builds on.
                            currentFrame = value;
                            setState(3);

                            LogHelper.logInfo("LegacyCameraAPI", "processed a frame");

                            if (saveFrames) {
                                publishFrame(value);
                            }
                        }
                    });
        }
    }

    /**
     * Converts on an io thread and delivers on the main thread, so listener.onFrameReady runs on
     * the UI thread. A null result or an error produces no callback.
     */
    private void publishFrame(FrameBuffer frame) {
        Observable<Bitmap> result = processor.convertToBitmap(frame);

        if (result != null) {
            result.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable t) {

                        }

                        @Override
                        public void onNext(Bitmap value) {
                            if (listener != null) listener.onFrameReady(value);
                        }
                    });
        }
    }


    /**
     * Relays the TextureView surface lifecycle: the available surface is kept for openCamera(int),
     * and both availability and destruction are forwarded to the listener.
     */
    private class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
            LogHelper.logInfo("LegacyCameraAPI", "on surface available: " + width + " ," + height);
            if (listener != null) {
                listener.onSurfaceReady();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (listener != null) {
                listener.onSurfaceDestroyed();
            }

            // Returning true lets the TextureView release the SurfaceTexture; the camera is
            // already closed by the listener.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
