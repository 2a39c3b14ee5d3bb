/*
 * Contract for a camera back end that opens a camera by facing, runs its preview onto a
 * TextureView surface and feeds frames to an ImageProcessor. The boolean methods report whether a
 * request was applied, and events flow back through CameraListener.
 */
package com.obnelor.lenx.camera;

import android.graphics.Bitmap;
import android.view.TextureView;

import com.obnelor.lenx.processing.ImageProcessor;

import rx.Observable;

public interface CameraApi {

    void setListener(CameraListener listener);

    void setImageProcessor(ImageProcessor processor);

    int getState();

    void openCamera(int cameraFacing, CameraSettings.PreviewSize previewSize);

    boolean stopPreview();

    boolean startPreview();

    void release();

    TextureView.SurfaceTextureListener getSurfaceListener();

    Observable<Bitmap> getProcessedFrame();

    boolean isOpen();

    boolean setPreviewSize(CameraSettings.PreviewSize previewSize);

    boolean setExposureCompensation(int exposureComp);

    boolean setZoom(int zoom);

    boolean setSaveFrames(boolean save, ImageProcessor processor);

    boolean switchCamera(int cameraFacing);

    /**
     * Events go to the single listener held by the back end; LegacyCameraApi calls onFrameReady on
     * the main thread.
     */
    interface CameraListener {
        void onSurfaceReady();

        void onSettingsReady(CameraSettings settings);

        void onFrameReady(Bitmap bitmap);

        void onBufferMismatch();

        void onSurfaceDestroyed();
    }
}
