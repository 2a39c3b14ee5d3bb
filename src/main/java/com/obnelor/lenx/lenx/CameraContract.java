/*
 * Pairs a display interface with a control interface so the camera screen and its controller can
 * call each other without knowing concrete classes. CameraControlsPresenter implements
 * CameraControls and drives a CameraView, passing it permission requests, slider ranges, capture
 * state and messages.
 */
package com.obnelor.lenx.lenx;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.obnelor.lenx.camera.CameraApi;
import com.obnelor.lenx.camera.CameraSettings;
import com.obnelor.lenx.core.CaptureTimer;

public interface CameraContract {
    /**
     * Implemented by the screen. The presenter pushes state into it and asks it about permissions
     * and features.
     */
    interface CameraView {
        void setTimerText(String text);
        void setCountdownText(String text);
        boolean hasCameraPermission();
        void requestCameraPermission();
        void attachCamera(CameraApi api);

        void showFrame(Bitmap bitmap);
        void onCaptureStarted();
        void onCaptureStopped();
        /**
         * Receives the slider range, the stored value and a support flag. The presenter casts the
         * exposure range from CameraSettings to int and passes zoom with a fixed minimum of 1.
         */
        void setupExposure(int min, int max, int exposure, boolean supported);
        void setupZoom(int min, int max, int zoom, boolean supported);

        void setPreviewDimensions(int width, int height);
        void setCameraFacing(int cameraFacing);

        void onCountdownStarted();
        /**
         * The presenter queries this with the "paid_user" key before enabling 2x mode, and calls
         * requestFeature when it returns false.
         */
        boolean hasFeature(String feature);
        void requestFeature(String feature);

        void setTwoXMode(boolean twoMode);
        void showProcessButton(boolean showProcessButton);
        void setFrameProcessing(boolean doProcessFrame);

        void showError(CharSequence message);

        void showMessage(CharSequence msg);

        void openPreview(Bundle bundle);

        void setPreviewSize(CameraSettings.PreviewSize size);
    }

    /**
     * Implemented by CameraControlsPresenter. onCreate must be called after construction so the
     * stored processing and preview modes take effect.
     */
    interface CameraControls {

        void setExposure(int exposure);

        void setZoom(int zoom);

        void setTimerDelay(int delay);
        void setTimerEnabled(boolean enable);
        void setTimerOption(boolean startDelay);

        CharSequence[] getResolutionNames();
        int getSelectedResolution();
        /**
         * Out-of-range indices are ignored, and getSelectedResolution returns -1 when nothing is
         * selected or the camera has not opened yet.
         */
        void selectResolution(int index);

        CaptureTimer getTimer();

        void onShutterClicked();

        void toggleTwoX();
        void switchCamera();
        void retryCamera();
        void togglePreview();

        /**
         * The presenter leaves onStart and onStop empty. onDestroy persists settings and releases
         * the processors.
         */
        void onStart();
        void onStop();
        void onDestroy();
        void startCamera();
        void onCreate(Bundle bundle);
    }
}
