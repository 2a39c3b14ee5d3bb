/*
 * Runs LenxActivity and FTUEActivity under Robolectric and checks what they save, open and set on
 * the camera. Most tests open the screen through launch and press the shoot button. They then
 * advance time with Device.idle and read the next started intent with Device.nextStarted, so a
 * result shows only once the posted work it waits on has run. The help-screen tests leave the
 * shown flag unset or build FTUEActivity directly, and one test drives LegacyCameraApi with no
 * activity.
 */
package com.obnelor.lenx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obnelor.lenx.camera.CameraSettings;
import com.obnelor.lenx.camera.LegacyCameraApi;
import com.obnelor.lenx.core.LenxPreferences;
import com.obnelor.lenx.core.PhotoSaver;
import com.obnelor.lenx.exposuredial.DialView;
import com.obnelor.lenx.ftue.FTUEActivity;
import com.obnelor.lenx.ftue.FTUEDialView;
import com.obnelor.lenx.preview.DisplayActivity;
import com.obnelor.lenx.processing.FrameBuffer;
import com.obnelor.lenx.processing.OpenCVImageProcessingAPI;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rx.Observable;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The classic screen, LenxActivity, and its help screen, FTUEActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicScreenTest {
    private ActivityController<LenxActivity> controller;
    private LenxActivity activity;

    /** Opens the screen from the stored settings, closing the one open before. */
    private void launch() {
        // Tearing the earlier screen down first lets onPause store the timer state and onDestroy
        // remove pending callbacks and release the camera, so the next launch reads what the last
        // one stored.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Device.setUp(true);
        // Without this flag onCreate would start FTUEActivity, and nextStarted would return that
        // intent instead of the capture's.
        helpPreferences().edit().putBoolean("new_ftue2_shown", true).commit();
        controller = Robolectric.buildActivity(LenxActivity.class).setup();
        activity = controller.get();
        Device.surfaces(activity);
    }

    private static android.content.SharedPreferences helpPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lenx_preferences", Context.MODE_PRIVATE);
    }

    private void shoot() {
        activity.findViewById(R.id.shoot_button).performClick();
        // A start posted with zero delay still waits in the main looper's queue, so the due tasks
        // are run once after the click.
        Device.idle(0);
    }

    /** A capture of a few frames; returns what it opens. */
    private Intent capture() {
        shoot();
        Device.deliver(3, 200, 100, 50);
        shoot();
        // The save runs on the io scheduler and hands its path back to the main thread; the idle
        // lets that arrive before nextStarted looks.
        Device.idle(100);
        return Device.nextStarted();
    }

    @Test
    public void theShootButtonCapturesAndOpensTheExposurePreview() {
        launch();
        Intent display = capture();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        File saved = new File(display.getStringExtra("preview_bitmap_filename"));
        assertEquals(new File(PhotoSaver.albumPath), saved.getParentFile());
        assertTrue(saved.length() > 0);
        // The dial has not moved, so alpha is DIAL_ALPHA: 0.05 * 2^0 = 0.05.
        assertEquals(0.05, display.getDoubleExtra("preview_bitmap_alpha", 0), 1e-9);
        // The capture lasts under a second but not zero, and Math.ceil rounds that up to 1.
        assertEquals(1, display.getIntExtra("preview_bitmap_exp_time", 0));
        assertFalse(((ShootButton) activity.findViewById(R.id.shoot_button)).shooting);
    }

    @Test
    public void theTimerDialogSetsTheStoredTimerAndDelayAndATimedCaptureEndsWithTheRing() {
        launch();
        TimerButton2 timerButton = (TimerButton2) activity.findViewById(R.id.timer_button);
        timerButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.timer_state)).performClick();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
        Switch delay = (Switch) dialog.findViewById(R.id.delay_state);
        delay.performClick();
        // The timer text shows the picked seconds with a space on each side.
        assertEquals(" 2 ", ((TextView) activity.findViewById(R.id.timer_text)).getText().toString());
        // The picked 2 seconds is stored as 2000 milliseconds.
        assertEquals(2000, LenxPreferences.getInstance().getCaptureTime());
        assertTrue(LenxPreferences.getInstance().isDelayedCapture());
        timerButton.performClick();

        // Relaunching checks that the timer, the interval and the delay come back from the stored
        // settings.
        launch();
        timerButton = (TimerButton2) activity.findViewById(R.id.timer_button);
        // the ring's animation runs as time passes, not all at once
        ShadowChoreographer.setPaused(true);
        shoot();
        assertFalse("the timer is locked while shooting", timerButton.isEnabled());
        Device.idle(2000);
        assertNull("the stored start delay comes first", Device.nextStarted());
        // The frames arrive only after 3000 ms of idling, once the start delay has passed and the
        // capture and its countdown have begun.
        Device.idle(1000);
        Device.deliver(3, 200, 100, 50);
        // Two seconds after the start, the countdown ends the capture with no second press: 2000
        // ms elapsed gives ceil(2000 / 1000.0) = 2.
        Device.idle(2000);
        Intent display = Device.nextStarted();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(2, display.getIntExtra("preview_bitmap_exp_time", 0));
        // onTimerStop unlocks the timer button again.
        assertTrue(timerButton.isEnabled());
        assertFalse(((ShootButton) activity.findViewById(R.id.shoot_button)).shooting);

        // a stop during the start delay: nothing started, so nothing is saved or opened
        shoot();
        shoot();
        // Idling well past the delay shows that endCapture removed the pending start, so
        // captureStart stayed 0 and endCapture returned before saving.
        Device.idle(5000);
        assertNull(Device.nextStarted());
        assertTrue(timerButton.isEnabled());
    }

    @Test
    public void aStoppedCountdownNeverEndsAndOneStartedAgainEndsAtItsNewDeadline() {
        launch();
        View timerButton = activity.findViewById(R.id.timer_button);
        // The button is locked by hand so that its unlocking marks the moment a countdown has
        // ended.
        activity.setTimerActive(false);
        // the ring's animation runs as time passes, not all at once
        ShadowChoreographer.setPaused(true);
        CountdownTimer countdown = new CountdownTimer(activity);
        countdown.setTime(2000);
        countdown.start();
        Device.idle(1000);
        countdown.stop();
        // Idling past the 2000 ms deadline of the stopped countdown leaves the button locked.
        Device.idle(2000);
        assertFalse(timerButton.isEnabled());

        countdown.start();
        Device.idle(1000);
        // A restart at 1000 ms moves the deadline to 1000 + 2000 = 3000 ms: at 2500 ms the button
        // is still locked, and at 3000 ms it is free.
        countdown.start();
        Device.idle(1500);
        assertFalse("not at the first deadline", timerButton.isEnabled());
        Device.idle(500);
        assertTrue(timerButton.isEnabled());
    }

    @Test
    public void everyFrameCountsWhenTheOneBeforeWasAccumulatedAtOnceOrFailed() {
        Device.setUp(true);
        // Computation-scheduler work runs on the calling thread, so accumulation finishes inside
        // each deliver and the result can be read at once.
        RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
        LegacyCameraApi camera = new LegacyCameraApi();
        camera.setImageProcessor(new OpenCVImageProcessingAPI() {
            // Only the first accumulate2 call fails, and every later one goes to the real method,
            // so a failed frame must not stop the frames after it.
            private boolean failed;

            @Override
            public Observable<FrameBuffer> accumulate2(FrameBuffer frame, double alpha) {
                if (!failed) {
                    failed = true;
                    return Observable.error(new IllegalStateException("the first frame fails"));
                }
                return super.accumulate2(frame, alpha);
            }
        });
        camera.getSurfaceListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        camera.openCamera(1, new CameraSettings.PreviewSize(640, 480));
        camera.startPreview();
        Device.deliver(2, 255, 0, 0);
        Device.deliver(1, 0, 0, 255);
        // Two red frames then one blue: with the first red one failed, both channels above 200
        // mean the second red frame and the blue one were both summed.
        int pixel = camera.getProcessedFrame().toBlocking().single().getPixel(1, 1);
        assertTrue("red and blue both count", Color.red(pixel) > 200 && Color.blue(pixel) > 200);
    }

    @Test
    public void theLabelTheDialBringsToTheCentreSetsAlpha() {
        launch();
        DialView dial = (DialView) activity.findViewById(R.id.exposure_dial);
        TextView plusOne = (TextView) activity.findViewById(R.id.dial_text_1);
        int top = ((RelativeLayout.LayoutParams) plusOne.getLayoutParams()).topMargin;
        // a drag down by 20 pi pixels, 100 pixels in from the right edge, turns the dial one label
        turn(dial, 20 * Math.PI);
        // The +1 label has moved, and alpha 0.1 = 0.05 * 2^1 means the dial angle is now -36
        // degrees.
        assertTrue(((RelativeLayout.LayoutParams) plusOne.getLayoutParams()).topMargin != top);
        assertTrue("+1 in the centre", plusOne.getTypeface().isBold());
        assertEquals(0.1, capture().getDoubleExtra("preview_bitmap_alpha", 0), 1e-4);

        // Two turns the other way bring the angle to +36 degrees, so alpha = 0.05 * 2^-1 = 0.025.
        turn(dial, -20 * Math.PI);
        turn(dial, -20 * Math.PI);
        assertTrue("-1 in the centre", ((TextView) activity.findViewById(R.id.dial_text_1_neg)).getTypeface().isBold());
        assertEquals(0.025, capture().getDoubleExtra("preview_bitmap_alpha", 0), 1e-4);
    }

    private static void turn(DialView dial, double down) {
        int x = dial.getBackground().getMinimumWidth() - 100;
        int middle = dial.getBackground().getMinimumHeight() / 2;
        touch(dial, MotionEvent.ACTION_DOWN, x, middle);
        touch(dial, MotionEvent.ACTION_MOVE, x, (float) (middle + down));
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are both now; the last argument is the meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTouchOnThePreviewFocusesTheCameraThereAndHighlightsIt() {
        launch();
        PreviewTextureView preview = (PreviewTextureView) activity.findViewById(R.id.preview_texture);
        int x = preview.getWidth() / 2;
        int y = preview.getHeight() / 2;
        // The expected area maps a 200-pixel square around the touch into -1000..1000. On a
        // 1000-pixel-wide view, a touch at x 500 gives a left edge of 400 * 2000 / 1000 - 1000 =
        // -200.
        touch(preview, MotionEvent.ACTION_DOWN, x, y);

        Rect area = DeviceCamera.parameters().getFocusAreas().get(0).rect;
        assertEquals(new Rect((x - 100) * 2000 / preview.getWidth() - 1000,
                (y - 100) * 2000 / preview.getHeight() - 1000,
                (x + 100) * 2000 / preview.getWidth() - 1000,
                (y + 100) * 2000 / preview.getHeight() - 1000), area);
        View drawing = activity.findViewById(R.id.drawing_view);
        // The outline's left edge passes through x - 100 in green; a second later the highlight is
        // gone and the pixel reads 0, fully transparent.
        assertEquals(Color.GREEN, drawn(drawing).getPixel(x - 100, y));
        Device.idle(1000);
        assertEquals(0, drawn(drawing).getPixel(x - 100, y));
    }

    private static Bitmap drawn(View view) {
        // Drawing into an offscreen ARGB bitmap reads what onDraw paints without a display.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theHelpScreenShowsOnceStepsThroughAndCloses() {
        Device.setUp(true);
        // With the shown flag unset, onCreate starts FTUEActivity.
        Robolectric.buildActivity(LenxActivity.class).setup();
        Intent help = Device.nextStarted();
        assertEquals(FTUEActivity.class.getName(), help.getComponent().getClassName());
        FTUEActivity ftue = Robolectric.buildActivity(FTUEActivity.class, help).setup().get();
        // Opening the help screen is enough to set the flag.
        assertTrue(helpPreferences().getBoolean("new_ftue2_shown", false));

        TextView header = (TextView) ftue.findViewById(R.id.ftue_dialog_header);
        Button next = (Button) ftue.findViewById(R.id.button_next);
        Button prev = (Button) ftue.findViewById(R.id.button_prev);
        next.performClick();
        assertEquals("Zoom Button", header.getText().toString());
        assertEquals(ftue.getString(R.string.zoom_des), ((TextView) ftue.findViewById(R.id.ftue_dialog_text)).getText().toString());
        prev.performClick();
        assertEquals("LenX Help", header.getText().toString());
        // Three steps forward from the first page reach the dial's page.
        for (int step = 1; step <= 3; step++) {
            next.performClick();
        }
        assertEquals("Exposure Dial", header.getText().toString());
        next.performClick();
        next.performClick();
        assertEquals("Done", next.getText().toString());
        next.performClick();
        // The 600 ms idle lets the screen finish after the Done press.
        Device.idle(600);
        assertTrue(ftue.isFinishing());

        // A second launch finds the flag set and starts nothing.
        Robolectric.buildActivity(LenxActivity.class).setup();
        assertNull("shown once", Device.nextStarted());
    }

    @Test
    public void theHelpScreensDialSetsTheExposureAndItsZoomBarTheZoom() {
        Device.setUp(true);
        FTUEActivity ftue = Robolectric.buildActivity(FTUEActivity.class).setup().get();
        PreviewSurfaceView surface = (PreviewSurfaceView) ftue.findViewById(R.id.FTUE_preview_surface);
        SurfaceHolder holder = surface.getHolder();
        // Calling each registered callback's surfaceCreated by hand gives the help screen its
        // surface and camera.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        ((FTUEDialView) ftue.findViewById(R.id.exposure_dial_ftue)).setTotalAngle(36);
        Camera.Parameters parameters = DeviceCamera.parameters();
        // A 36-degree dial angle sets a positive exposure compensation.
        assertTrue(parameters.getExposureCompensation() > 0);

        View zoomButton = ftue.findViewById(R.id.ftue_zoom_button);
        LenxSeekBar zoomBar = (LenxSeekBar) ftue.findViewById(R.id.ftue_zoom_bar);
        touch(zoomButton, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, zoomBar.getVisibility());
        zoomBar.setProgress(3);
        // Seek-bar progress 3 sets the camera zoom to 4.
        assertEquals(4, DeviceCamera.parameters().getZoom());

        // the other buttons tell what they do
        int[][] buttons = {{R.id.ftue_timer_button, R.string.timer_des},
                {R.id.ftue_shoot_button, R.string.shoot_des}, {R.id.ftue_preview_button, R.string.preview_des}};
        for (int[] button : buttons) {
            // Each touch should show that button's description as a toast.
            touch(ftue.findViewById(button[0]), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals(ftue.getString(button[1]), ShadowToast.getTextOfLatestToast());
        }
    }
}
