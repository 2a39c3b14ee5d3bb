/*
 * Runs a camera2 device that shows a preview on a TextureView surface and, while processing is on,
 * passes YUV frames to ImageProcessor instances that accumulate frames and build live bitmaps. The
 * call order matters. The texture surface must be available first. Then openCamera starts the
 * handler threads, and switchCamera picks the lens and sizes, builds two ImageReaders and opens
 * the device. The device's onOpened starts a preview-only session and reports CameraSettings on
 * the main thread. startPreview replaces that session with one that also feeds the readers, and
 * stopPreview goes back. Each frame is accepted only when state is 3.
 */
package com.obnelor.lenx.camera;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.obnelor.lenx.core.LogHelper;
import com.obnelor.lenx.processing.FrameBuffer;
import com.obnelor.lenx.processing.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements CameraApi with the camera2 classes. Most fields are written on the caller's thread
 * and on the camera handler thread, and the reader callbacks read them on the camera and preview
 * handler threads.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopCameraApi implements CameraApi {

    private static final String TAG = "LollipopCameraAPI";

    private TextureListener textureListener;
    private CameraListener listener;

    // Read on the camera thread and set on the processing executor, so it is volatile.
    private volatile int state;

    /**
     * Requested size for the processing ImageReader. switchCamera replaces it with the closest
     * supported YUV_420_888 size when the exact size is not offered.
     */
    private int captureWidth;
    private int captureHeight;

    // preview dimensions once the camera is initialised
    private int previewWidth = 1280;
    /**
     * On LIMITED devices switchCamera overwrites both preview values with the capture size. On
     * FULL devices it replaces them with the closest supported size. Other hardware levels keep
     * the last values.
     */
    private int previewHeight = 720;

    private int reservedWidth = 0;
    private int reservedHeight = 0;

    /**
     * Decides how the preview size is chosen. It also decides whether the preview reader joins the
     * processing session; only FULL devices add it.
     */
    private int hardwareLevel;
    private boolean reservedFlag = false;
    private boolean reservedFlag2 = false;
    private boolean sizeSupported = false;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest request;
    private CaptureRequest.Builder requestBuilder;

    private HandlerThread cameraThread;
    private Handler cameraHandler;

    private FrameBuffer frameBuffer;
    private FrameBuffer previewFrame;

    private HandlerThread processingThread;
    private Handler processingHandler;

    private HandlerThread previewThread;
    private Handler previewHandler;

    private SurfaceTexture surfaceTexture;
    private boolean processingEnabled = false;

    private ImageProcessor frameProcessor;
    private Handler mainHandler;

    private boolean livePreview = false;
    private ImageProcessor previewProcessor;

    private int processedCount = 0;
    private int droppedCount = 0;
    private int previewProcessedCount = 0;
    private int previewDroppedCount = 0;

    private ImageReader captureReader;
    private ImageReader previewReader;

    /**
     * Each executor runs one task at a time. Accumulation jobs therefore run in order and never
     * overlap, and the same holds for preview bitmap jobs.
     */
    private ExecutorService processingExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService previewExecutor = Executors.newSingleThreadExecutor();

    private int exposureCompensation = 0;
    /**
     * Sensor active area in pixels, filled by switchCamera. setZoom centres its crop rectangle
     * inside this area.
     */
    private Rect activeArray;
    /**
     * Null until setZoom first succeeds. Each new session re-applies it in onConfigured, so the
     * zoom survives a switch between the preview and processing sessions.
     */
    private Rect cropRegion;
    /**
     * Zoom factor, equal to the integer zoom value divided by 4, so a value of 8 gives 2.0.
     */
    private float zoomRatio = 1f;

    /**
     * Facing code (1 back, 0 front) of the lens last opened. setPreviewSize reuses it to reopen
     * the same lens.
     */
    private int facing;

    /**
     * Default capture size is 1280x720 until openCamera supplies another.
     */
    public LollipopCameraApi(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        this.textureListener = new TextureListener();

        captureWidth = 1280;
        captureHeight = 720;
        // new Handler() binds to the Looper of the thread running this constructor, so that thread
        // needs a Looper. onOpened posts the settings report through this handler.
        mainHandler = new Handler();
    }

    @Override
    public int getState() {
        return 1;
    }

    /**
     * Closes any open device first, then scans the camera ids for the requested facing. It fixes
     * the capture and preview sizes, rebuilds both readers and starts an asynchronous open.
     * Returns true once the open has been requested, not when the device is ready. It returns
     * false when no lens matches, when the stream map is missing, or on an access error. A facing
     * code other than 0 or 1 never matches.
     */
    @Override
    public boolean switchCamera(int camFacing) {
        closeCamera();
        boolean success = false;
        try {
            String cameraId = null;
            // The first id with the wanted facing wins, and ids with no LENS_FACING value are
            // skipped.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null) {
                    if (camFacing == 1 && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = id;
                        break;
                    } else if (camFacing == 0 && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        cameraId = id;
                        break;
                    }
                }
            }

            if (cameraId == null) {
                LogHelper.logError(TAG, "camera id is null");
                return false;
            }
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);

            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                LogHelper.logError(TAG, "map is null");
                return false;
            }

            hardwareLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            // The YUV_420_888 sizes serve both the capture and the preview checks, since both
            // readers use that format.
            Size[] availableSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            // Checked anew for each open, since the size or the lens may have changed.
            sizeSupported = false;
            for (Size size: availableSizes) {
                if (size.getWidth() == captureWidth && size.getHeight() == captureHeight) {
                    sizeSupported = true;
                    break;
                }
            }

            // Example: if 1280x720 is missing and the list holds 1280x960 and 1920x1080, the
            // distances are 240 and about 721. The capture size becomes 1280x960.
            if (!sizeSupported) {
                Size size = findClosestSize(availableSizes, new Size(captureWidth, captureHeight));
                captureWidth = size.getWidth();
                captureHeight = size.getHeight();
            }

            // On LIMITED devices the preview reader must use the capture size, so the preview
            // takes the possibly adjusted capture size.
            if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                // preview size must be same as the capture size
                previewWidth = captureWidth;
                previewHeight = captureHeight;
            } else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                boolean previewSizeSupported = false;
                for (Size size: availableSizes) {
                    Log.i(TAG, "available preview sizes: " + size.getWidth() + ", " + size.getHeight());
                    if (size.getWidth() == previewWidth && size.getHeight() == previewHeight) {
                        previewSizeSupported = true;
                        break;
                    }
                }

                if (!previewSizeSupported) {
                    Log.i(TAG, "preview size is not supported");
                    Size size = findClosestSize(availableSizes, new Size(previewWidth, previewHeight));
                    previewWidth = size.getWidth();
                    previewHeight = size.getHeight();
                }
            }

            LogHelper.logInfo(TAG, "sensor orientation: " + c.get(CameraCharacteristics.SENSOR_ORIENTATION));

            activeArray = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            LogHelper.logInfo(TAG, "preview dimensions: " + previewWidth + ", " + previewHeight);

            // The readers deliver on cameraHandler and previewHandler, so startThreads must
            // already have run; openCamera does this before calling switchCamera.
            createImageReaders();
            LogHelper.logInfo(TAG, "trying to open camera");
            // The device comes back in cameraStateCallback on cameraHandler. cameraDevice stays
            // null until onOpened runs.
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
            facing = camFacing;
            success = true;
        } catch (CameraAccessException e){
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Picks the size with the smallest straight-line distance to the target in width-height space.
     * On ties the earlier entry stays, because only a strictly smaller distance replaces it.
     * Returns null for an empty array.
     */
    private Size findClosestSize(Size[] sizes, Size target) {
        double minDistance = -1;
        Size closestSize = null;
        for (Size size : sizes) {
            double dist = Math.sqrt(Math.pow(size.getWidth() - target.getWidth(), 2) +
                    Math.pow(size.getHeight() - target.getHeight(), 2));
            if (minDistance == -1 || dist < minDistance) {
                minDistance = dist;
                closestSize = size;
            }
        }

        return closestSize;
    }

    /**
     * Creates three looper threads. Only cameraHandler and previewHandler are used by the readers
     * and the camera callbacks. Each call makes new threads, so calling it again without release
     * leaves the old ones running.
     */
    private void startThreads() {
        cameraThread = new HandlerThread("CameraBackground");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        processingThread = new HandlerThread("Processing");
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());

        previewThread = new HandlerThread("PreviewProcessing");
        previewThread.start();
        previewHandler = new Handler(previewThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run before the looper ends, and join waits for that.
     * The handler fields are cleared only if the join is not interrupted.
     */
    private void stopCameraThread() {
        if (cameraThread != null) {
            cameraThread.quitSafely();
            try {
                cameraThread.join();
                cameraThread = null;
                cameraHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopPreviewThread() {
        if (previewThread != null) {
            previewThread.quitSafely();
            try {
                previewThread.join();
                previewThread = null;
                previewHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private void stopProcessingThread() {
        if (processingThread != null) {
            processingThread.quitSafely();
            try {
                processingThread.join();
                processingThread = null;
                processingHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both readers use YUV_420_888 with 3 buffers each. Sizes are fixed at creation, so any size
     * change needs new readers, which switchCamera creates.
     */
    private void createImageReaders() {
        // Each reader can hold 3 images at once. The listeners close every image they acquire so
        // these slots are freed.
        int maxImages = 3;
        int format = ImageFormat.YUV_420_888;
        captureReader = ImageReader.newInstance(captureWidth, captureHeight, format, maxImages);
        captureReader.setOnImageAvailableListener(imageListener, cameraHandler);

        previewReader = ImageReader.newInstance(previewWidth, previewHeight, format, maxImages);
        previewReader.setOnImageAvailableListener(previewImageListener, previewHandler);
    }

    /**
     * Needs surfaceTexture, so the TextureView must have reported its surface before the device
     * opens. The session outputs only to the screen surface; the readers get no frames here.
     */
    private void createPreviewSession() throws CameraAccessException {
        surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        Surface previewSurface = new Surface(surfaceTexture);
        requestBuilder.addTarget(previewSurface);
        // Rotation of 270 degrees for JPEG output. No JPEG surface is attached to this session.
        requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 270);

        // Session setup is asynchronous. Requests start only in onConfigured, on cameraHandler.
        cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                LogHelper.logInfo(TAG, "session configured");
                captureSession = cameraCaptureSession;
                if (cropRegion != null) {
                    requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                }
                // Continuous picture autofocus is set only in this preview session. The processing
                // session builds a fresh request without it.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                updateRepeatingRequest();
            }
            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                LogHelper.logError(TAG, "session failed");
            }
        }, cameraHandler);
    }

    /**
     * Builds a session that sends frames to the screen, to the capture reader and, for live
     * preview on FULL devices, to the preview reader. A request target has to be one of the
     * session's outputs. The livePreview and hardware-level test here and the one in onConfigured
     * must therefore stay identical.
     */
    private void createProcessingSession() throws CameraAccessException {
        if (captureSession != null) {
            captureSession.stopRepeating();
        }
        LogHelper.logInfo(this, "start processing session with preview size: " + previewWidth + ", " + previewHeight);
        surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        Surface previewSurface = new Surface(surfaceTexture);
        requestBuilder.addTarget(previewSurface);
        requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 270);

        // The reader surfaces come from the readers built in switchCamera. They must not have been
        // closed by closeCamera in the meantime.
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(previewSurface);
        surfaces.add(captureReader.getSurface());

        if (livePreview && hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
            LogHelper.logInfo(this, "live preview image reader surface added");
            surfaces.add(previewReader.getSurface());
        }

        cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                LogHelper.logInfo(TAG, "session configured");
                captureSession = cameraCaptureSession;

                LogHelper.logInfo(TAG, "add image reader surface as target");
                // The reader target is added only after configuration. Until then the builder
                // holds only the screen surface.
                requestBuilder.addTarget(captureReader.getSurface());

                if (livePreview && hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                    Log.i(TAG, "add preview image reader target");
                    requestBuilder.addTarget(previewReader.getSurface());
                }

                // Re-applies the last exposure value so it carries into every new processing
                // session.
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
                if (cropRegion != null) {
                    requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                }
                updateRepeatingRequest();
            }
            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                LogHelper.logError(TAG, "session failed");
            }
        }, cameraHandler);
    }

    /**
     * Does nothing until the device, the builder and the session all exist. Settings stored in the
     * builder earlier take effect at the next call. A failure here closes the camera.
     */
    private void updateRepeatingRequest() {
        if (cameraDevice != null && requestBuilder != null && captureSession != null) {
            request = requestBuilder.build();
            try {
                captureSession.setRepeatingRequest(request, captureCallback, cameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                closeCamera();
            }
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Closes the old session, then starts building the processing session asynchronously. It also
     * discards both frame buffers, resets both processors and makes new buffers sized to the
     * current capture and preview sizes. Finally it turns processing on in the ready state and
     * zeroes the counters. Always returns true, even when session setup threw.
     */
    @Override
    public boolean startPreview() {
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            createProcessingSession();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        if (frameBuffer != null) {
            frameBuffer.clear();
        }

        if (previewFrame != null) {
            previewFrame.clear();
        }

        if (frameProcessor != null) {
            frameProcessor.reset();
        }

        if (previewProcessor != null) {
            previewProcessor.reset();
        }

        // New buffers are made on every start, so a size change made by setPreviewSize is picked
        // up here.
        frameBuffer = new FrameBuffer(captureWidth, captureHeight);
        previewFrame = new FrameBuffer(previewWidth, previewHeight);

        setProcessing(true);
        // ready to accept the next frame
        setState(3);

        processedCount = 0;
        droppedCount = 0;
        previewProcessedCount = 0;
        previewDroppedCount = 0;

        return true;
    }

    /**
     * Turns processing off first, so reader callbacks drop frames without counting them. It then
     * logs the counters and goes back to a preview-only session. Always returns true.
     */
    @Override
    public boolean stopPreview() {
        setProcessing(false);
        Log.i(TAG, "number of frames processed: " + processedCount);
        Log.i(TAG, "number of preview frames processed: " + previewProcessedCount);
        Log.i(TAG, "number of frames dropped: " + droppedCount);
        Log.i(TAG, "number of preview frames dropped: " + previewDroppedCount);

        try {
            if (captureSession != null) {
                captureSession.stopRepeating();
            }
            // The new session takes the place of the processing session, so the readers stop
            // receiving frames.
            createPreviewSession();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void setProcessing(boolean processing) {
        this.processingEnabled = processing;
    }

    /**
     * Closes the session, the device and the two readers in that order, clearing each field. It
     * runs both from the caller's thread and from camera callbacks.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (captureReader != null) {
            captureReader.close();
            captureReader = null;
        }

        if (previewReader != null) {
            previewReader.close();
            previewReader = null;
        }
    }

    @Override
    public TextureView.SurfaceTextureListener getSurfaceListener() {
        return textureListener;
    }

    /**
     * The size is a request only. switchCamera may replace it with the closest supported size, and
     * onSettingsReady reports the size actually used.
     */
    @Override
    public void openCamera(int cameraFacing, CameraSettings.PreviewSize size) {
        // Threads must exist before switchCamera creates readers and opens the device on
        // cameraHandler.
        startThreads();

        captureWidth = size.getWidth();
        captureHeight = size.getHeight();
        switchCamera(cameraFacing);
    }

    /**
     * Closes the camera before stopping the threads, so no new camera callbacks arrive on loopers
     * being shut down. The executors are not shut down here.
     */
    @Override
    public void release() {
        closeCamera();
        stopCameraThread();
        stopPreviewThread();
        stopProcessingThread();
    }

    @Override
    public boolean isOpen() {
        return cameraDevice != null;
    }

    /**
     * Turns the integer value into a ratio and crops the sensor area to match. It applies the crop
     * only once a request builder exists; earlier, neither cropRegion nor the builder changes.
     * Values below 4 give a ratio under 1 and are rejected. The method returns false on every
     * path.
     */
    @Override
    public boolean setZoom(int value) {
        Log.i(TAG, "set zoom");
        zoomRatio =  value / 4f;
        if (zoomRatio < 1.0) {
            return false;
        }
        if (requestBuilder != null) {
            // Needs activeArray, which switchCamera fills in before the camera is opened.
            cropRegion = computeCropRegion(zoomRatio, activeArray.width(), activeArray.height());
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            updateRepeatingRequest();
        }
        return false;
    }

    /**
     * Divides the sensor size by the zoom and rounds it down to a multiple of 4, then centres that
     * size in the sensor area. Example: width 4000 at zoom 3 gives 1333, plus 128 is 1461, masked
     * to 1460, minus 128 is 1332. The span runs from 1334 to 2666.
     */
    private Rect computeCropRegion(float zoom, int width, int height) {
        int w = (int) (width / zoom) + 128;
        // Clearing the low two bits rounds down to a multiple of 4. Adding and later subtracting
        // 128 keeps that multiple, because 128 is itself a multiple of 4.
        w &= ~3;
        w -= 128;

        int h = (int) (height / zoom) + 128;
        h &= ~3;
        h -= 128;

        return new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }

    /**
     * Accepts only a size the open device offers exactly for YUV_420_888. It then reopens the same
     * lens, which rebuilds the readers at the new size. It returns true without waiting for the
     * reopen to succeed. With no open device it returns false.
     */
    @Override
    public boolean setPreviewSize(CameraSettings.PreviewSize previewSize) {
        try {
            if (isSizeSupported(previewSize)) {
                captureWidth = previewSize.getWidth();
                captureHeight = previewSize.getHeight();
                switchCamera(facing);
                return true;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false when no device is open or the stream map is missing. Otherwise it looks for an
     * exact width and height match.
     */
    private boolean isSizeSupported(CameraSettings.PreviewSize size) throws CameraAccessException {
        if (cameraDevice != null) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                for (Size s: sizes) {
                    if (size.getWidth() == s.getWidth() && size.getHeight() == s.getHeight()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stores the value for later processing sessions and applies it to the current request at
     * once. It needs a request builder, which exists only after onOpened has created the first
     * session. Returns false on every path.
     */
    @Override
    public boolean setExposureCompensation(int value) {
        Log.i(TAG, "exposure value: " + value);

        this.exposureCompensation = value;
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        updateRepeatingRequest();

        return false;
    }

    /**
     * Switching live preview off also drops the preview processor. A later startPreview then
     * leaves the preview reader out of the session.
     */
    @Override
    public boolean setSaveFrames(boolean save, ImageProcessor previewProcessor) {
        this.livePreview = save;
        this.previewProcessor = !save ? null : previewProcessor;
        return true;
    }

    @Override
    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageProcessor(ImageProcessor processor) {
        this.frameProcessor = processor;
    }

    /**
     * Runs on previewHandler. Only frames of the current preview size are used, and only while
     * both processing and live preview are on. It checks state but never changes it.
     */
    private final ImageReader.OnImageAvailableListener previewImageListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage skips older queued images, so a slow consumer sees the newest
            // frame and the rest are discarded.
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                LogHelper.logError(TAG, "preview image is null");
                return;
            }

            if (image.getWidth() == previewWidth && image.getHeight() == previewHeight) {
                if (processingEnabled && livePreview) {
                    if (state == 3) {
                        processPreview(image);
                    } else {
                        previewDroppedCount++;
                        LogHelper.logInfo(TAG, "preview frame dropped");
                    }
                }
            }

            // Closing on every path after a non-null acquire returns the slot to the 3-image
            // reader. Without it the reader would stall once 3 images were held.
            image.close();
        }
    };

    /**
     * Runs on cameraHandler. A frame of the current capture size goes to processFrame only in
     * state 3. In any other state it is counted as dropped while processing is on.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                LogHelper.logError(TAG, "image is null");
                return;
            }
            // The size check ignores images whose size differs from the current capture size.
            if (image.getWidth() == captureWidth && image.getHeight() == captureHeight) {

                if (processingEnabled) {
                    if (state == 3) {
                        processFrame(image);
                    } else {
                        LogHelper.logError(TAG, "dropped frame");
                        droppedCount++;
                    }
                }

            }

            image.close();
        }
    };

    /**
     * Copies the image into previewFrame and asks the preview processor for a bitmap. The bitmap
     * goes to the listener on the main thread, and previewProcessedCount rises there.
     */
    private void processPreview(Image image) {
        if (previewProcessor == null) {
            LogHelper.logError(TAG, "processing api is not available");
            return;
        }

        LogHelper.logInfo(this, "process preview");

        LogHelper.logInfo(TAG + "_Preview", "preview image size: " + image.getWidth() + ", captured at: " + image.getTimestamp());

        byte[] yuv = imageToBytes(image);
        previewFrame.setYuvData(yuv);
        // previewFrame is one shared buffer. Each preview frame overwrites it while an earlier
        // bitmap job may still be queued on previewExecutor.
        final Observable<Bitmap> bitmapResult = previewProcessor.processToBitmap(previewFrame, 0.00005);
        if (bitmapResult == null) {
            LogHelper.logError(this, "preview processor is null");
            return;
        }

        LogHelper.logInfo(this, "process for preview");
        // Work runs on the single-thread preview executor and the bitmap arrives on the main
        // thread. Errors are ignored here.
        bitmapResult
                .subscribeOn(Schedulers.from(previewExecutor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        previewProcessedCount++;

                        LogHelper.logInfo(TAG + "_Preview", "process preview bitmap available, preview frames processed: " + previewProcessedCount);

                        if (listener != null) {
                            listener.onFrameReady(bitmap);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
    }

    /**
     * Copies the remaining bytes of the Y, U and V plane buffers one after another, so the result
     * length is the sum of the three. The bytes keep each plane's own layout, row padding and
     * pixel strides included. Reading moves each buffer's position to its end.
     */
    private byte[] imageToBytes(Image image) {
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        int ySize = yPlane.getBuffer().remaining();
        int uSize = uPlane.getBuffer().remaining();
        int vSize = vPlane.getBuffer().remaining();

        byte[] nv21 = new byte[ySize + uSize + vSize];

        yPlane.getBuffer().get(nv21, 0, ySize);
        uPlane.getBuffer().get(nv21, ySize, uSize);
        vPlane.getBuffer().get(nv21, ySize + uSize, vSize);

        return nv21;
    }

    /**
     * Converts the image into frameBuffer and queues an accumulation job. state stays at 4 until
     * the job reports back, so the camera-thread listener drops frames in the meantime. If no
     * processor is set, or it returns no observable, the frame is skipped and state does not
     * change.
     */
    private void processFrame(Image image) {
        // A one-element array lets the doOnNext callback record a time that onNext can read, since
        // local variables captured by inner classes cannot be reassigned.
        long[] startTime = new long[1];

        LogHelper.logInfo(TAG, "process data");
        if (frameProcessor == null) {
            LogHelper.logError(TAG, "processing api is not available");
            return;
        }


        LogHelper.logInfo(TAG, "image size: " + image.getWidth() + ", captured at: " + image.getTimestamp());

        byte[] data = imageToBytes(image);

        final long start = System.currentTimeMillis();
        frameBuffer.setYuvData(data);
        final Observable<FrameBuffer> observable = frameProcessor.accumulateQueued(frameBuffer, 0.00005);
        if (observable == null) {
            Log.e(TAG, "observable is null");
            return;
        }

        // busy until the current frame has been processed
        setState(4);
        observable
                .doOnNext(new Action1<FrameBuffer>() {
                    @Override
                    public void call(FrameBuffer data) {
                        startTime[0] = System.currentTimeMillis();
                    }
                })
                .subscribeOn(Schedulers.from(processingExecutor))
                .subscribe(new Observer<FrameBuffer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(FrameBuffer frameBuffer) {
                        // Replaces frameBuffer with the buffer the processor emits.
                        // getProcessedFrame and the next processFrame call use that buffer.
                        LollipopCameraApi.this.frameBuffer = frameBuffer;
                        setState(3);
                        processedCount++;
                        LogHelper.logInfo(TAG, "completed processing data in: " + (System.currentTimeMillis() - start));
                        LogHelper.logInfo(TAG, "time taken for processing: " + (System.currentTimeMillis() - startTime[0]));
                        LogHelper.logInfo(TAG, "processed a frame, total: " + processedCount);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        // An error also returns state to 3, so one failed frame does not block all
                        // later frames.
                        setState(3);
                    }
                });
    }

    /**
     * Returns null when no processor is set. Otherwise it converts the latest accumulated buffer
     * to a bitmap.
     */
    @Override
    public Observable<Bitmap> getProcessedFrame() {
        Observable<Bitmap> frame = null;
        if (frameProcessor != null) {
            frame = frameProcessor.convertToBitmapFast(frameBuffer);
        }

        return frame;
    }

    /**
     * Runs on cameraHandler, which was passed to openCamera. onOpened stores the device and starts
     * the preview session. If that fails, it closes everything and skips the settings report.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            LogHelper.logInfo(TAG, "camera device opened");
            cameraDevice = device;
            try {
                createPreviewSession();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                closeCamera();
                return;
            }

            // The settings are built and delivered on the main thread. They describe the sizes
            // chosen in switchCamera and the ranges of the opened device.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        CameraSettings settings = new CameraSettings();
                        settings.setPreviewSize(new CameraSettings.PreviewSize(captureWidth, captureHeight));
                        settings.setDefaultSize(new CameraSettings.PreviewSize(previewWidth, previewHeight));
                        settings.setCameraId(facing);

                        CameraCharacteristics characteristics = null;
                        try {
                            characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            closeCamera();
                            return;
                        }


                        Range<Integer> evRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                        if (evRange != null) {
                            settings.setMinExposure(evRange.getLower());
                            settings.setMaxExposure(evRange.getUpper());

                            // Exposure counts as supported only when both ends of the range are
                            // non-zero. A range of [0, 0] therefore reports it as unsupported.
                            settings.setExposureSupported((settings.getMinExposure() != 0) && (settings.getMaxExposure() != 0));
                        } else {
                            settings.setExposureSupported(false);
                        }


                        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                        if (maxZoom != null) {
                            // The float is cast to int before the multiply by 4, so a maximum of
                            // 3.5 becomes 3 and reports 12.
                            settings.setMaxZoom((int)(maxZoom.floatValue()) * 4);
                            settings.setZoomSupported(true);
                        } else {
                            settings.setZoomSupported(false);
                        }

                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            Size[] availableSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                            List<CameraSettings.PreviewSize> previewSizes = new ArrayList<>();
                            for(Size s: availableSizes) {
                                // Each entry is flagged true only when it equals the current
                                // capture size.
                                previewSizes.add(new CameraSettings.PreviewSize(s.getWidth(), s.getHeight(), captureWidth == s.getWidth() && captureHeight == s.getHeight()));
                            }

                            if (!previewSizes.isEmpty()) {
                                settings.setSupportedSizes(previewSizes);
                            }
                        }

                        listener.onSettingsReady(settings);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            LogHelper.logInfo(TAG, "camera device disconnected");
            // A disconnect or an error releases the session, device and readers.
            closeCamera();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            LogHelper.logError(TAG, "camera device error: " + error);
            closeCamera();
        }
    };

    /**
     * Holds the view's SurfaceTexture for both session builders and passes surface events on to
     * the listener.
     */
    private class TextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Both session builders use this texture, so it has to arrive before the device opens.
            surfaceTexture = surface;
            LogHelper.logInfo(TAG, "on surface available: " + width + " ," + height);
            if (listener != null) {
                listener.onSurfaceReady();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            LogHelper.logInfo(TAG, "on surface texture size changed: " + width + " ," + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (listener != null) {
                listener.onSurfaceDestroyed();
            }
            // Returning true lets TextureView release the SurfaceTexture; the camera is already
            // closed by the listener.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Passed with every repeating request. Each override only calls the base class, so capture
     * events change nothing here.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }
    };
}
