package com.obnelor.lenx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import rx.Scheduler;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Plays the device's part for the start and the tests, and no more: its permissions, its two
 * old-API cameras (back 0, front 1) and their frames, or two camera2 cameras, and the preview surfaces that Android makes
 * available. Background work (frames, saving) runs on the main looper, in turn, as the tests idle.
 */
final class Device {
    private Device() {
    }

    static void setUp(boolean granted) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Scheduler background = Schedulers.from(new Handler(Looper.getMainLooper())::post);
        RxJavaHooks.setOnComputationScheduler(s -> background);
        RxJavaHooks.setOnIOScheduler(s -> background);
    }

    /**
     * Two camera2 cameras of the given hardware levels: back "0", which captures 1280x720, and
     * front "1", which captures 640x480.
     */
    static void camera2(int backLevel, int frontLevel) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, backLevel, new Size(1280, 720)));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, frontLevel, new Size(640, 480)));
    }

    private static CameraCharacteristics characteristics(int facing, int level, Size size) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, size).build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        return characteristics;
    }

    /** Lets the main thread and the camera's own threads run until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    /** The next screen that the app started, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets the main thread run for the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen's texture views get their surfaces, as Android gives them once laid out. */
    static void surfaces(Activity activity) {
        idle(200);
        surfaces(activity.getWindow().getDecorView());
        idle(0);
    }

    private static void surfaces(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** An NV21 frame of one colour, as the camera's sensor gives it (BT.601). */
    static byte[] frame(int width, int height, int red, int green, int blue) {
        int y = (int) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
        int u = (int) Math.round(-0.168736 * red - 0.331264 * green + 0.5 * blue + 128);
        int v = (int) Math.round(0.5 * red - 0.418688 * green - 0.081312 * blue + 128);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            nv21[i] = (byte) y;
        }
        for (int i = width * height; i < nv21.length; i += 2) {
            nv21[i] = (byte) Math.min(255, Math.max(0, v));
            nv21[i + 1] = (byte) Math.min(255, Math.max(0, u));
        }
        return nv21;
    }

    /** Frames of one colour from the camera opened last, at its preview size. */
    static void deliver(int count, int red, int green, int blue) {
        Camera.Size size = DeviceCamera.parameters().getPreviewSize();
        for (int i = 0; i < count; i++) {
            DeviceCamera.deliver(frame(size.width, size.height, red, green, blue));
            idle(50);
        }
    }
}
