package com.obnelor.lenx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Plays the device's part for the start and the tests, and no more: its permissions, its two
 * old-API cameras (back 0, front 1) and their frames, and the preview surfaces that Android makes
 * available. Background work runs at once, so that frames are accumulated in order.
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
        RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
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
        Camera.Size size = DeviceCamera.previewSize();
        for (int i = 0; i < count; i++) {
            DeviceCamera.deliver(frame(size.width, size.height, red, green, blue));
            idle(50);
        }
    }
}
