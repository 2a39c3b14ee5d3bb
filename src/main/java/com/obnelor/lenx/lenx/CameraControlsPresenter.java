/*
 * Drives the camera screen: it loads saved settings into the capture timer and its own fields,
 * turns shutter presses into a capture start or stop with an optional countdown, and swaps the
 * frame processor between an OpenCV and a RenderScript implementation ("2x mode"). Camera events
 * arrive through the inner FrameListener, which opens the camera when the surface appears and
 * hands the opened camera's settings to applyCameraParams. Timer events arrive through
 * timerListener, which starts capture after the countdown and stops and saves when the timer ends.
 * onCreate must follow construction to apply the stored modes, and onDestroy persists settings and
 * frees processors.
 */
package com.obnelor.lenx.lenx;

import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.RenderScript;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.obnelor.lenx.camera.CameraApi;
import com.obnelor.lenx.camera.CameraSettings;
import com.obnelor.lenx.camera.CameraSettings.PreviewSize;
import com.obnelor.lenx.core.CaptureTimer;
import com.obnelor.lenx.core.LenxPreferences;
import com.obnelor.lenx.core.LogHelper;
import com.obnelor.lenx.core.PhotoSaver;
import com.obnelor.lenx.processing.ImageProcessor;
import com.obnelor.lenx.processing.OpenCVImageProcessingAPI;
import com.obnelor.lenx.processing.RenderScriptProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class CameraControlsPresenter implements CameraContract.CameraControls {

    /**
     * These mode numbers are written to and read from preferences, so changing them changes how
     * already stored settings are interpreted.
     */
    private static final int PROCESSING_OPENCV_MODE = 1;
    private static final int PROCESSING_RENDERSCRIPT_MODE = 2;
    private static final int PREVIEW_DISABLED_MODE = 0;
    private static final int PREVIEW_ENABLED_MODE = 1;
    /**
     * Feature key passed to the view. Without it, RenderScript (2x) mode cannot be entered.
     */
    private static final String PAID_USER_FLAG = "paid_user";

    private CameraContract.CameraView view;

    private CameraApi camera;

    private int processingMode;
    /**
     * Only round-tripped through preferences in this class: loaded at construction and written
     * back on destroy.
     */
    private float alpha;
    private int zoom;
    private int exposure;

    /**
     * True while a capture runs. It decides whether a shutter press starts or stops, and is set
     * from the camera's startCapture and stopCapture results.
     */
    private boolean processing = false;

    private Handler handler;
    private CaptureTimer timer;
    /**
     * onTick shows whole seconds by integer division, so 4500 ms remaining displays "4". onFinish
     * clears the countdown and stops capture, which also saves.
     */
    private CaptureTimer.TimerCallback timerListener = new CaptureTimer.TimerCallback() {
        @Override
        public void onFinish() {
            view.showMessage("Please wait... Processing the shot");
            view.setCountdownText("");
            stopCapture();
        }

        @Override
        public void onIdleTimeout() {
            startCapture();
            // After the start delay, the countdown text is reset to the full capture duration,
            // e.g. 10000 ms shows "10".
            view.setCountdownText(String.valueOf(timer.getDuration() / 1000));
        }

        @Override
        public void onTick(long timeRemaining) {
            view.setCountdownText(String.valueOf(timeRemaining/1000));
        }
    };

    private FrameListener frameListener;
    private RenderScript renderScript;
    private LenxPreferences preferences;
    private CameraSettings cameraParams;
    /**
     * Loaded from preferences for the first openCamera, then overwritten from the opened camera's
     * settings so later reopens and the saved value follow the actual camera.
     */
    private int cameraFacing;
    private PreviewSize selectedResolution;
    /**
     * The live-preview processor is a separate RenderScript instance from renderScriptProcessor.
     * It is created lazily and released whenever preview is disabled.
     */
    private ImageProcessor previewProcessor;
    private int previewMode;
    private ImageProcessor openCvProcessor;
    private ImageProcessor renderScriptProcessor;

    /**
     * Set by selectResolution and consumed by the next applyCameraParams, which shows the new
     * resolution once and clears it.
     */
    private boolean resolutionChanged = false;

    /**
     * The listener and timer callback are attached here, before any surface or timer event can
     * arrive.
     */
    public CameraControlsPresenter(CameraContract.CameraView view, CameraApi camera, CaptureTimer timer, RenderScript renderScript) {
        this.view = view;
        this.camera = camera;
        this.timer = timer;
        this.renderScript = renderScript;
        // The no-argument Handler binds to the calling thread's Looper, so construction needs a
        // thread that has one.
        this.handler = new Handler();

        frameListener = new FrameListener();
        camera.setListener(frameListener);

        this.timer.setListener(timerListener);

        preferences = LenxPreferences.getInstance();
        // loadPreferences goes through the timer setters, which also update the view and write the
        // same values back to preferences.
        loadPreferences();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        LogHelper.logInfo(this, "save preferences");
        savePreferences();
        if (renderScriptProcessor != null) {
            renderScriptProcessor.release();
            renderScriptProcessor = null;
        }
        if (openCvProcessor != null) {
            openCvProcessor.release();
            openCvProcessor = null;
        }
        if (previewProcessor != null) {
            previewProcessor.release();
            previewProcessor = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Mode is applied before preview because applyPreview refuses to enable unless
        // processingMode is RenderScript, and switching to OpenCV forces preview off. No messages
        // are shown at startup.
        applyMode(processingMode, false);
        applyPreview(previewMode, false);
        view.setTimerText(timer.isEnabled() ? String.valueOf(timer.getDuration() / 1000) : "");
    }

    @Override
    public void startCamera() {
        // Without permission it only requests it. retryCamera re-enters here so the check runs
        // again after the user responds.
        if (!view.hasCameraPermission()) {
            view.requestCameraPermission();
        } else {
            // The save folder is prepared before the camera attaches. Failure to create it is only
            // logged.
            ensureFolder();
            if (camera != null) {
                view.attachCamera(camera);
            } else {
                view.showMessage("Unable to start the camera");
            }
        }
    }

    @Override
    public void setExposure(int exposure) {
        // The value is stored even when the camera is not ready, and applyCameraParams pushes the
        // stored exposure once the camera opens.
        if (camera.isOpen()) {
            camera.setExposureCompensation(exposure);
        }
        this.exposure = exposure;
    }

    @Override
    public void setZoom(int zoom) {
        // Zoom is remembered only when the camera is ready. Otherwise the previously stored
        // value is the one re-applied on open.
        if (camera.isOpen()) {
            camera.setZoom(zoom);
            this.zoom = zoom;
        }
    }

    @Override
    public void setTimerDelay(int delay) {
        // The delay arrives in seconds, while the timer and preferences hold milliseconds, e.g. 5
        // becomes 5000.
        timer.setDuration(delay * 1000);
        view.setTimerText(timer.isEnabled() ? String.valueOf(timer.getDuration() / 1000) : "");
        preferences.setCaptureTime(delay * 1000);
    }

    @Override
    public void setTimerEnabled(boolean enable) {
        timer.setEnabled(enable);
        view.setTimerText(enable ? String.valueOf(timer.getDuration() / 1000) : "");
        preferences.setTimerStatus(enable);
    }

    @Override
    public void setTimerOption(boolean startDelay) {
        timer.setStartDelay(startDelay);
        preferences.setDelayedCapture(startDelay);
    }

    @Override
    public void onShutterClicked() {
        LogHelper.logInfo(this, "process button clicked: " + processing);
        if (!processing) {
            if (timer.hasStartDelay()) {
                timer.scheduleIdleTimeout();
                view.onCountdownStarted();
            } else {
                startCapture();
            }
        } else {
            // cancel the countdown and start processing and saving
            if (timer.isEnabled()) {
                timer.cancel();
            } // else nothing to stop. Just stop processing and start saving
            stopCapture();
        }
    }

    @Override
    public CaptureTimer getTimer() {
        return timer;
    }

    @Override
    public CharSequence[] getResolutionNames() {
        // Null until the camera has opened, because cameraParams is set only in applyCameraParams.
        return cameraParams == null ? null : cameraParams.getSizeLabels();
    }

    @Override
    public int getSelectedResolution() {
        // Returns the index of the first entry flagged selected, or -1 when there are no settings,
        // no list or no flagged entry.
        if (cameraParams != null) {
            List<PreviewSize> resolutions = cameraParams.getSupportedSizes();
            if (resolutions != null) {
                for (int i=0;i<resolutions.size(); i++) {
                    if (resolutions.get(i).isSelected()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void selectResolution(int index) {
        // Negative indices and indices at or past the list size are ignored, e.g. with 3
        // resolutions, index 3 does nothing.
        if (index >= 0 && cameraParams != null && cameraParams.getSupportedSizes() != null
                && cameraParams.getSupportedSizes().size() > index) {
            List<PreviewSize> resolutions = cameraParams.getSupportedSizes();
            for (int i=0;i<resolutions.size();i++) {
                // Clears every other flag so exactly one entry stays selected.
                resolutions.get(i).setSelected(i == index);
            }
            PreviewSize selectedSize = resolutions.get(index);
            // Raised before the camera is told, so the next applyCameraParams reports the new
            // size.
            resolutionChanged = true;
            // Kept as the size the camera opens with next time, and saved with the settings.
            selectedResolution = selectedSize;
            camera.setPreviewSize(selectedSize);
        }
    }

    @Override
    public void toggleTwoX() {
        // Entering RenderScript mode needs API 18 and the paid feature, and a failed check leaves
        // the mode untouched. Leaving it is unconditional, and any other stored mode value is
        // re-applied as is.
        if (processingMode == PROCESSING_OPENCV_MODE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                view.showMessage("2x Mode is supported only for Android 4.3 and above");
                return;
            } else if (!view.hasFeature(PAID_USER_FLAG)) {
                view.requestFeature(PAID_USER_FLAG);
                return;
            }
            processingMode = PROCESSING_RENDERSCRIPT_MODE;
        } else if (processingMode == PROCESSING_RENDERSCRIPT_MODE) {
            processingMode = PROCESSING_OPENCV_MODE;
        }
        applyMode(processingMode, true);
    }

    @Override
    public void togglePreview() {
        if (previewMode == PREVIEW_DISABLED_MODE) {
            // Enabling preview requires 2x mode. Disabling is always allowed.
            if (processingMode == PROCESSING_RENDERSCRIPT_MODE) {
                applyPreview(PREVIEW_ENABLED_MODE, true);
            } else {
                view.showMessage("Preview mode is available with 2x Mode");
            }
        } else {
            applyPreview(PREVIEW_DISABLED_MODE, true);
        }
    }

    @Override
    public void switchCamera() {
        // Switching needs opened settings and a facing of exactly front or back; anything else
        // only shows a message.
        if (cameraParams == null || camera == null) {
            view.showMessage("Unable to switch camera");
        } else if (cameraParams.getCameraId() == CameraInfo.CAMERA_FACING_FRONT) {
            camera.switchCamera(CameraInfo.CAMERA_FACING_BACK);
        } else if (cameraParams.getCameraId() == CameraInfo.CAMERA_FACING_BACK) {
            camera.switchCamera(CameraInfo.CAMERA_FACING_FRONT);
        } else {
            view.showMessage("Unable to switch camera");
        }
    }

    @Override
    public void retryCamera() {
        startCamera();
    }

    /**
     * Null or empty paths are ignored. The path travels to the view under the "filename" key.
     */
    private void openPreview(String filename) {
        if (filename != null && !filename.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("filename", filename);
            view.openPreview(bundle);
        }
    }

    /**
     * Runs on every camera open. It stores the settings that the resolution and switch methods
     * depend on, then pushes the stored exposure and zoom to both the view and the camera.
     */
    private void applyCameraParams(CameraSettings params) {
        this.cameraParams = params;
        view.setPreviewDimensions(params.getPreviewSize().getWidth(), params.getPreviewSize().getHeight());
        view.setupExposure((int) params.getMinExposure(), (int) params.getMaxExposure(), exposure, params.isExposureSupported());
        view.setupZoom(1, params.getMaxZoom(), zoom, params.isZoomSupported());

        camera.setExposureCompensation(exposure);
        camera.setZoom(zoom);
        // Only the front camera passes its preview size to the view.
        if (camera.getState() == CameraInfo.CAMERA_FACING_FRONT) {
            view.setPreviewSize(params.getPreviewSize());
        }

        cameraFacing = params.getCameraId();
        view.setCameraFacing(cameraFacing);

        if (resolutionChanged) {
            PreviewSize selectedSize = params.getPreviewSize();
            if (selectedSize != null) {
                view.showMessage("Capture resolution set to: " + selectedSize.getLabel());
            }
        }
        // Cleared unconditionally, so a later reopen without a new selection shows no message.
        resolutionChanged = false;
    }

    /**
     * The RenderScript checks are repeated here because onCreate applies the stored mode directly.
     * A failed check falls back to the OpenCV mode, which is recorded and persisted instead.
     */
    private void applyMode(int mode, boolean showEvent) {
        if (mode == PROCESSING_RENDERSCRIPT_MODE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                view.showMessage("2x Mode is supported only for Android 4.3 and above");
                applyMode(PROCESSING_OPENCV_MODE, false);
                return;
            } else if (!view.hasFeature(PAID_USER_FLAG)) {
                view.requestFeature(PAID_USER_FLAG);
                applyMode(PROCESSING_OPENCV_MODE, false);
                return;
            }

            // Created once and reused across toggles. Only onDestroy releases it.
            if (renderScriptProcessor == null) {
                renderScriptProcessor = RenderScriptProcessor.create(renderScript);
            }

            camera.setImageProcessor(renderScriptProcessor);
            LogHelper.logInfo(this, "Switch to RS API");
            view.setTwoXMode(true);
            if (showEvent) {
                view.showMessage("2x Mode Enabled");
            }
        } else if (mode == PROCESSING_OPENCV_MODE) {
            if (openCvProcessor == null) {
                openCvProcessor = new OpenCVImageProcessingAPI();
            }
            camera.setImageProcessor(openCvProcessor);
            LogHelper.logInfo(this, "Switch to OpenCV API");
            view.setTwoXMode(false);
            // Preview depends on RenderScript, so returning to OpenCV turns live preview off as
            // well.
            applyPreview(PREVIEW_DISABLED_MODE, false);
            if (showEvent) {
                view.showMessage("Normal Mode Enabled");
            }
        }
        // Any mode value is recorded and persisted, even one matching neither branch, in which
        // case no processor is set.
        this.processingMode = mode;
        preferences.setMode(mode);
    }

    /**
     * When enabling, the previewMode field changes only after the 2x check passes. Disabling
     * releases the processor, so re-enabling builds a new one.
     */
    private void applyPreview(int previewMode, boolean showEvent) {
        if (previewMode == PREVIEW_ENABLED_MODE) {
            if (processingMode != PROCESSING_RENDERSCRIPT_MODE) {
                view.showMessage("Preview mode is available with 2x Mode");
                return;
            } else if (previewProcessor == null) {
                previewProcessor = RenderScriptProcessor.create(renderScript);
            }
            this.previewMode = previewMode;
            camera.setSaveFrames(true, previewProcessor);
            view.setFrameProcessing(true);
            if (showEvent) {
                view.showMessage("Live Preview Enabled");
            }
        } else {
            this.previewMode = PREVIEW_DISABLED_MODE;
            if (previewProcessor != null) {
                previewProcessor.release();
                previewProcessor = null;
            }
            camera.setSaveFrames(false, null);
            view.setFrameProcessing(false);
            if (showEvent) {
                view.showMessage("Live Preview Disabled");
            }
        }
    }

    private void loadPreferences() {
        // Stored durations are in milliseconds and converted to seconds for the setter, e.g. 3000
        // becomes 3 and is stored again as 3000.
        setTimerDelay(preferences.getCaptureTime() / 1000);
        setTimerOption(preferences.isDelayedCapture());
        setTimerEnabled(preferences.isTimerStatus());

        processingMode = preferences.getMode();
        zoom = preferences.getZoom();
        LogHelper.logInfo(this, "get exposure: " + exposure);
        exposure = preferences.getExposure();
        alpha = preferences.getAlpha();

        selectedResolution = preferences.getPreferredSize();
        cameraFacing = preferences.getCameraFacing();
        previewMode = preferences.getPreviewMode();
    }

    /**
     * Timer settings are absent here because their setters persist them immediately.
     */
    private void savePreferences() {
        preferences.setMode(processingMode);
        preferences.setZoom(zoom);
        LogHelper.logInfo(this, "save exposure: " + exposure);
        preferences.setExposure(exposure);
        preferences.setAlpha(alpha);

        preferences.setPreferredSize(selectedResolution);
        preferences.setCameraFacing(cameraFacing);
        preferences.setPreviewMode(previewMode);
    }

    private void startCapture() {
        // processing mirrors whether the camera accepted the start. showFrame(null) clears the
        // last frame, and the process button appears only in live preview mode.
        processing = camera.startPreview();
        view.onCaptureStarted();
        view.showFrame(null);
        view.showProcessButton(previewMode == PREVIEW_ENABLED_MODE);
        // When the timer is enabled, its onFinish later stops and saves the capture without a
        // second shutter press.
        if (timer.isEnabled()) {
            timer.start();
        }
    }

    private void stopCapture() {
        view.setCountdownText("");
        view.onCaptureStopped();
        // If the camera reports it did not stop, processing stays true and the next shutter press
        // tries to stop again.
        processing = !camera.stopPreview();
        saveCapture();
        view.showProcessButton(false);
    }

    private void ensureFolder() {
        File dir = new File(PhotoSaver.albumPath);
        boolean folderCreated = dir.exists();
        if (!folderCreated) {
            // mkdir creates only the last path segment, so a missing parent leaves the folder
            // uncreated and only an error is logged.
            folderCreated = dir.mkdir();
        }
        if (!folderCreated) {
            LogHelper.logError(this, "unable to create folder");
        }
    }

    private void saveCapture() {
        // Without an observable from the camera, nothing is saved and only an error is logged.
        Observable<Bitmap> bitmapObservable = camera.getProcessedFrame();
        if (bitmapObservable != null) {
            // A successful save delivers the file path to onNext, which opens the preview. On
            // error, only a FileNotFoundException is shown to the user.
            PhotoSaver.save(bitmapObservable).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            if (e instanceof FileNotFoundException) {
                                view.showError("Unable to save the image");
                            }
                        }

                        @Override
                        public void onNext(String path) {
                            openPreview(path);
                        }
                    });
        } else {
            LogHelper.logError(this, "bitmap observable is null");
        }
    }

    /**
     * Bridges camera callbacks to the presenter. The camera opens with the stored facing and
     * resolution when the surface appears and closes when the surface goes away.
     */
    private class FrameListener implements CameraApi.CameraListener {
        @Override
        public void onSurfaceReady() {
            LogHelper.logInfo(this, "surface available");
            camera.openCamera(cameraFacing, selectedResolution);
        }

        @Override
        public void onSurfaceDestroyed() {
            camera.release();
        }

        @Override
        public void onSettingsReady(CameraSettings params) {
            applyCameraParams(params);
        }

        @Override
        public void onBufferMismatch() {

        }

        @Override
        public void onFrameReady(Bitmap result) {
            // Null frames are logged and skipped, so the view keeps showing the previous frame.
            if (result == null) {
                LogHelper.logInfo(this, "frame process bitmap is null");
            } else {
                view.showFrame(result);
            }
        }
    }

}
