package com.obnelor.lenx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnelor.lenx.camera.CameraApi;
import com.obnelor.lenx.camera.CameraSettings;
import com.obnelor.lenx.camera.LegacyCameraApi;
import com.obnelor.lenx.core.CaptureTimer;
import com.obnelor.lenx.core.LenxPreferences;
import com.obnelor.lenx.core.PhotoSaver;
import com.obnelor.lenx.core.RingDrawable;
import com.obnelor.lenx.exposuredial.DialView;
import com.obnelor.lenx.ftue.FTUEActivity;
import com.obnelor.lenx.preview.DisplayActivity;
import com.obnelor.lenx.processing.OpenCVImageProcessingAPI;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The classic camera screen: a preview with touch-to-focus, the exposure dial that sets alpha, the
 * timer button with the ring that counts the capture down, and the shoot button. A finished
 * capture is saved and opened in DisplayActivity with its alpha and exposure time.
 */
public class LenxActivity extends AppCompatActivity implements CameraApi.CameraListener {
    /**
     * Alpha with the dial at 0. Each label of the dial, 36 degrees, doubles or halves it.
     */
    private static final double DIAL_ALPHA = 0.05;

    RingDrawable ringDrawable;

    private LegacyCameraApi camera;
    private ShootButton shootButton;
    private TimerButton2 timerButton;
    private CountdownTimer countdownTimer;
    private LenxPreferences preferences;
    private Handler handler;

    private double alpha = DIAL_ALPHA;
    private long captureStart;

    private final Runnable startCapture = new Runnable() {
        @Override
        public void run() {
            captureStart = SystemClock.elapsedRealtime();
            camera.startPreview();
            if (timerButton.getTimerStatus()) {
                countdownTimer.setTime(timerButton.getTimeInterval() * 1000);
                countdownTimer.start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lenx);
        preferences = LenxPreferences.getInstance();
        handler = new Handler();

        camera = new LegacyCameraApi();
        camera.setListener(this);
        camera.setImageProcessor(new OpenCVImageProcessingAPI());

        PreviewTextureView previewView = (PreviewTextureView) findViewById(R.id.preview_texture);
        previewView.setSurfaceTextureListener(camera.getSurfaceListener());
        previewView.setListener(camera);
        previewView.setDrawingView((LenxDrawingView) findViewById(R.id.drawing_view));

        ringDrawable = new RingDrawable(12, Color.WHITE, Color.RED, Color.TRANSPARENT);
        ((ImageView) findViewById(R.id.ring_view)).setImageDrawable(ringDrawable);
        countdownTimer = new CountdownTimer(this);

        shootButton = (ShootButton) findViewById(R.id.shoot_button);
        shootButton.setOnTouch(this);

        timerButton = (TimerButton2) findViewById(R.id.timer_button);
        timerButton.init(this, (TextView) findViewById(R.id.timer_text),
                preferences.getCaptureTime() / 1000, preferences.isDelayedCapture(),
                preferences.isTimerStatus());

        ArrayList<TextView> labels = new ArrayList<>();
        for (int id : new int[]{R.id.dial_text_2, R.id.dial_text_1, R.id.dial_text_0,
                R.id.dial_text_1_neg, R.id.dial_text_2_neg}) {
            labels.add((TextView) findViewById(id));
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ((DialView) findViewById(R.id.exposure_dial)).setup(metrics.widthPixels,
                metrics.heightPixels, labels, 0, this);

        if (!getSharedPreferences("lenx_preferences", MODE_PRIVATE).getBoolean("new_ftue2_shown", false)) {
            startActivity(new Intent(this, FTUEActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer button keeps its on/off state itself; it is saved here with the others.
        preferences.setTimerStatus(timerButton.getTimerStatus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startCapture);
        countdownTimer.stop();
        camera.release();
    }

    /**
     * With the start delay on, the capture starts after it; the timer's settings are locked until
     * the capture ends. captureStart stays 0 until it has started.
     */
    public void beginCapture() {
        setTimerActive(false);
        captureStart = 0;
        handler.postDelayed(startCapture, timerButton.getDelayStatus() ? CaptureTimer.START_DELAY_MS : 0);
    }

    /**
     * Stops the frames, saves what they built up and opens it in DisplayActivity. A capture that
     * never started saves nothing.
     */
    public void endCapture() {
        handler.removeCallbacks(startCapture);
        countdownTimer.stop();
        camera.stopPreview();

        final int exposureSeconds = (int) Math.ceil((SystemClock.elapsedRealtime() - captureStart) / 1000.0);
        Observable<Bitmap> frame = camera.getProcessedFrame();
        if (frame == null || captureStart == 0) {
            return;
        }
        PhotoSaver.save(frame)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        Intent intent = new Intent(LenxActivity.this, DisplayActivity.class);
                        intent.putExtra("preview_bitmap_filename", path);
                        intent.putExtra("preview_bitmap_alpha", alpha);
                        intent.putExtra("preview_bitmap_exp_time", exposureSeconds);
                        startActivity(intent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Toast.makeText(LenxActivity.this, "Unable to save the image", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void setTimerActive(boolean active) {
        timerButton.setEnabled(active);
    }

    /**
     * The timer button keeps the interval and the start delay itself; they are saved here.
     */
    public void setTimerInterval(int milliseconds) {
        preferences.setCaptureTime(milliseconds);
    }

    public void setDelayStatus(boolean delayStatus) {
        preferences.setDelayedCapture(delayStatus);
    }

    /**
     * The timer's time is up: the capture ends as if the shoot button had stopped it.
     */
    public void onTimerStop() {
        shootButton.setShooting(false);
        setTimerActive(true);
    }

    /**
     * The dial's angle, -72..72 degrees, sets the alpha each frame is accumulated with. Its labels
     * sit at the negated angle, so alpha follows the label in the centre.
     */
    public void setAlphaAngle(double degrees) {
        alpha = DIAL_ALPHA * Math.pow(2, -degrees / 36);
    }

    @Override
    public void onSurfaceReady() {
        camera.openCamera(1, preferences.getPreferredSize());
    }

    @Override
    public void onSurfaceDestroyed() {
        camera.release();
    }

    @Override
    public void onSettingsReady(CameraSettings settings) {
    }

    @Override
    public void onFrameReady(Bitmap bitmap) {
    }

    @Override
    public void onBufferMismatch() {
    }
}
