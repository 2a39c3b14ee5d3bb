/*
 * Runs a step-by-step help screen over a live camera preview showing the app's zoom, timer, shoot
 * and preview buttons, an exposure dial and a zoom bar. onCreate wires these views, marks the help
 * as shown in shared preferences and registers a CameraPreview on the preview surface. Next and
 * Prev move the step counter, and showStep updates the dialog and starts a pulse on the matching
 * button or a hand animation on the dial, cancelling the previous animation first. Dial turns
 * reach the camera's exposure through onDialRotated, and zoom bar moves reach its zoom through
 * CameraPreview.zoomBy. Leaving by Back, on camera failure or after the last step releases the
 * camera and finishes after a short delay.
 */
package com.obnelor.lenx.ftue;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnelor.lenx.LenxSeekBar;
import com.obnelor.lenx.PreviewSurfaceView;
import com.obnelor.lenx.R;
import com.obnelor.lenx.SimpleButton;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FTUEActivity extends AppCompatActivity {
    private int pendingStep = 0;
    private boolean animating = false;
    private boolean cameraOpen = false;

    /**
     * Last zoom bar progress seen, so each change can be passed to zoomBy as a difference from it.
     */
    private float lastProgress = 0;
    // buttons
    private SimpleButton zoomButton;
    private SimpleButton timerButton;
    private SimpleButton shootButton;
    private SimpleButton previewButton;

    private FTUEDialView dialView;

    private boolean firstRun = true;

    /**
     * Current help step: 0 is the start page, 1 to 5 are the explained controls and -1 ends the
     * help.
     */
    private int step = 0;

    //dialog views
    private TextView dialogHeader, dialogText;
    private ImageView dialogImage;
    private Button nextButton, prevButton;

    // camera
    private CameraPreview cameraPreview;
    private PreviewSurfaceView previewSurface;


    private TextView timerText;
    private double zoomFactor = 0.0002;

    // screen size and animations
    private int screenWidth;
    private int screenHeight;

    private float aspectRatio;
    private ObjectAnimator handAnimator;
    private ObjectAnimator alphaAnimator;
    private FTUEHandImage handImage;

    private LenxSeekBar zoomBar;

    // dial textviews
    private ArrayList<TextView> dialTextViews;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Landscape is requested here; the width and height read next are handed to the dial's
        // setup, which lays out its labels from them.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // calculate landscape dimensions
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        aspectRatio = (float) screenWidth / screenHeight;

        setContentView(R.layout.activity_ftue_new);

        // update shared preferences to not show the ftue anymore
        SharedPreferences mPrefs = getSharedPreferences("lenx_preferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("new_ftue2_shown", true);
        edit.apply();


        // init the dial
        initDial();
        // init buttons and init zoomseekbar
        initButtons();
        initZoomBar();

        timerText = (TextView) findViewById(R.id.ftue_timer_text);
        previewSurface = (PreviewSurfaceView) findViewById(R.id.FTUE_preview_surface);

        SurfaceHolder previewHolder = previewSurface.getHolder();
        cameraPreview = new CameraPreview(this);
        // CameraPreview opens the camera when this surface is created and releases it when the
        // surface is destroyed.
        previewHolder.addCallback(cameraPreview);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Dialog views are looked up last; showStep uses them, so it must not run before this.
        findDialogViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        Log.i("FTUEActivity", "orientation changed");
        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraPreview.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if(newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT){
            cameraPreview.setOrientation(Configuration.ORIENTATION_PORTRAIT);
            Toast.makeText(this, "PORTRAIT", Toast.LENGTH_LONG).show();
            Log.i("FTUEActivity", "portrait orientation");
        }

    }

    private void initDial() {
        dialView = (FTUEDialView) findViewById(R.id.exposure_dial_ftue);

        // Labels are added in id order _2, _1, plain, _1_neg, _2_neg. The dial places entry i at
        // 36*(i-2) degrees from its angle, so index 2 sits at the centre and is the one
        // get0TextView returns.
        dialTextViews = new ArrayList<>();

        dialTextViews.add((TextView) findViewById(R.id.ftue_exposure_dial_text_2));
        dialTextViews.add((TextView) findViewById(R.id.ftue_exposure_dial_text_1));
        dialTextViews.add((TextView) findViewById(R.id.ftue_exposure_dial_text));
        dialTextViews.add((TextView) findViewById(R.id.ftue_exposure_dial_text_1_neg));
        dialTextViews.add((TextView) findViewById(R.id.ftue_exposure_dial_text_2_neg));

        // Starts the dial at angle 0 and gives it this activity, so its rotations come back
        // through onDialRotated.
        dialView.setup(screenWidth, screenHeight, dialTextViews, 0, FTUEActivity.this);

    }

    /**
     * Each SimpleButton gets an on and an off drawable and the Method for its click handler,
     * looked up by name with a single boolean parameter. Renaming a handler or changing its
     * parameter makes the lookup throw NoSuchMethodException, which is only printed, and
     * setCallback is then skipped for that button.
     */
    private void initButtons(){
        zoomButton = (SimpleButton) findViewById(R.id.ftue_zoom_button);
        zoomButton.setDrawables(
                getResources().getDrawable(R.drawable.zoom_flat_on),
                getResources().getDrawable(R.drawable.zoom_flat_off)
        );
        try {
            Method zoomMethod = FTUEActivity.class.getDeclaredMethod("zoomClicked", boolean.class);
            zoomButton.setCallback(zoomMethod);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        timerButton = (SimpleButton) findViewById(R.id.ftue_timer_button);
        timerButton.setDrawables(
                getResources().getDrawable(R.drawable.timer_flat_1),
                getResources().getDrawable(R.drawable.timer_flat_1)
        );
        try {
            Method timerMethod = FTUEActivity.class.getDeclaredMethod("timerClicked", boolean.class);
            timerButton.setCallback(timerMethod);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        shootButton = (SimpleButton) findViewById(R.id.ftue_shoot_button);
        shootButton.setDrawables(
                getResources().getDrawable(R.drawable.shutter_blue),
                getResources().getDrawable(R.drawable.shutter_red)
        );
        try {
            Method shootMethod = FTUEActivity.class.getDeclaredMethod("shootClicked", boolean.class);
            shootButton.setCallback(shootMethod);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        previewButton = (SimpleButton) findViewById(R.id.ftue_preview_button);
        previewButton.setDrawables(
                getResources().getDrawable(R.drawable.preview_flat_off),
                getResources().getDrawable(R.drawable.preview_flat_off)
        );
        try {
            Method previewMethod = FTUEActivity.class.getDeclaredMethod("previewClicked", boolean.class);
            previewButton.setCallback(previewMethod);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void initZoomBar() {
        zoomBar = (LenxSeekBar) findViewById(R.id.ftue_zoom_bar);
        zoomBar.setProgressDrawable(getResources().getDrawable(R.drawable.styled_seekbar));
        // The bar starts hidden; zoomClicked shows it while the zoom button is on.
        zoomBar.setVisibility(View.GONE);

        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is turned into a relative change: moving from 0 to 5 calls zoomBy(5),
                // and moving back to 3 then calls zoomBy(-2), because CameraPreview adds to its
                // current level.
                cameraPreview.zoomBy(progress - lastProgress);
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Builds a 2-second pulse of the button's alphaVal from 1 to 0.5 and back, repeating until
     * cancelled; ObjectAnimator drives it through the button's setAlphaVal setter. Each call
     * replaces the field, so callers cancel the previous pulse first. The listener restores full
     * opacity on end or cancel, so a stopped pulse does not leave the button dimmed.
     */
    private void buildAlphaPulse(SimpleButton button) {
        alphaAnimator = ObjectAnimator.ofFloat(button, "alphaVal", 1, 0.5f, 1);

        alphaAnimator.setDuration(2000);
        alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                button.setAlphaVal(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                button.setAlphaVal(1);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Animates the hand's angle from 0 to 72, back through 0 to -72 and then to 0 over 5 seconds,
     * repeating until cancelled. FTUEHandImage.setAngle receives each value and turns the dial
     * with it, so the dial is linked through setDialer first. The hand is visible only while the
     * animation runs.
     */
    private void buildHandAnimation() {
        handImage = (FTUEHandImage) findViewById(R.id.hand_animator);
        handImage.setDialer(dialView);

        handAnimator = ObjectAnimator.ofInt(handImage, "angle", 0, 72, 0, -72, 0);
        handAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                handImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                handImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                handImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        handAnimator.setDuration(5000);
        handAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        handAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    private void findDialogViews() {
        dialogHeader = (TextView) findViewById(R.id.ftue_dialog_header);
        dialogText = (TextView) findViewById(R.id.ftue_dialog_text);
        dialogImage = (ImageView) findViewById(R.id.ftue_dialog_img);
        nextButton = (Button) findViewById(R.id.button_next);
        prevButton = (Button) findViewById(R.id.button_prev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera even if the surface was not destroyed first; releaseCamera checks
        // for null, so a second release only resets its state.
        cameraPreview.releaseCamera();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The camera is freed at once rather than waiting for the surface to be destroyed, and
        // finish is also posted for 600 ms later.
        cameraPreview.releaseCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 600);

    }

    /**
     * Called by CameraPreview when the camera cannot be opened or attached: shows a short message,
     * releases the camera and finishes one second later.
     */
    public void onCameraFailed() {
        Toast.makeText(this, "Unable To Access The Camera", Toast.LENGTH_SHORT).show();
        cameraPreview.releaseCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Negating puts the dial's +72 end at 0 and its -72 end at 144: for example 30 becomes 42, and
     * -100 is clamped to -72 and becomes 144. This 0..144 range is what
     * CameraPreview.setExposureFromAngle expects.
     */
    public void onDialRotated(double angle) {
        // clamp to -72 to 72 and map it to 0 to 144
        angle = -Math.min(Math.max(angle, -72), 72) + 72;

        cameraPreview.setExposureFromAngle(angle);
    }

    //Methods to handle click events for buttons

    /**
     * The zoom button's callback: the zoom bar shows while the button is on.
     */
    public void zoomClicked(boolean state) {
        zoomBar.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * The timer, shoot and preview buttons' callbacks: each tells what its button does.
     */
    public void timerClicked(boolean state) {
        Toast.makeText(this, R.string.timer_des, Toast.LENGTH_SHORT).show();
    }

    public void shootClicked(boolean state) {
        Toast.makeText(this, R.string.shoot_des, Toast.LENGTH_SHORT).show();
    }

    public void previewClicked(boolean state) {
        Toast.makeText(this, R.string.preview_des, Toast.LENGTH_SHORT).show();
    }

    /**
     * Goes through 0 to 5 and then to -1, which showStep treats as the end of the help; step 5 is
     * the last page, where the button reads Done.
     */
    public void nextButtonClicked(View view) {
        // after the last step, -1 closes the help
        if (step == 5) {
            step = -1;
        } else {
            step += 1;
        }
        showStep(step);
    }

    /**
     * Does nothing on the start page, so going back from there never takes the step below 0.
     */
    public void prevButtonClicked(View view) {
        if (step == 0) {
            return;
        } else {
            step -= 1;
        }
        showStep(step);
    }

    /**
     * Updates the dialog header, text and image for the step and switches the guiding animation.
     * Each case cancels any animator a neighbouring step may have left running before building its
     * own, because buildAlphaPulse and buildHandAnimation replace the fields and an old animator
     * that was not cancelled would keep running. A step outside 0..5 and -1 changes nothing in the
     * switch.
     */
    private void showStep(int stepNumber) {
        switch (stepNumber) {
            case 0:
                dialogHeader.setText("LenX Help");
                dialogText.setText("Click to Start");
                dialogImage.setImageResource(R.drawable.ic_launcher);
                // The start page has no Back button; step 1 shows it again.
                prevButton.setVisibility(View.GONE);
                nextButton.setText("Start");
                break;
            case 1:
                dialogHeader.setText("Zoom Button");
                dialogText.setText(getString(R.string.zoom_des));
                dialogImage.setImageResource(R.drawable.zoom_flat_off);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText("Next");

                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                buildAlphaPulse(zoomButton);
                alphaAnimator.start();
                break;
            case 2:
                dialogHeader.setText("Timer Button");
                dialogText.setText(getString(R.string.timer_des));
                dialogImage.setImageResource(R.drawable.timer_flat_1);

                if (handAnimator != null) {
                    handAnimator.cancel();
                }
                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                buildAlphaPulse(timerButton);
                alphaAnimator.start();
                break;
            case 3:
                dialogHeader.setText("Exposure Dial");
                dialogText.setText(getString(R.string.exposure_dial_des));
                dialogImage.setImageResource(R.drawable.ic_launcher);

                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                // The dial step uses the hand animation instead of a button pulse.
                buildHandAnimation();
                handAnimator.start();
                break;
            case 4:
                dialogHeader.setText("Preview Button");
                dialogText.setText(getString(R.string.preview_des));
                dialogImage.setImageResource(R.drawable.preview_flat_off);

                if (handAnimator != null) {
                    handAnimator.cancel();
                }
                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                buildAlphaPulse(previewButton);
                alphaAnimator.start();
                break;
            case 5:
                dialogHeader.setText("Shoot Button");
                dialogText.setText(getString(R.string.shoot_des));
                dialogImage.setImageResource(R.drawable.shutter_red);

                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                buildAlphaPulse(shootButton);
                alphaAnimator.start();
                break;
            // done
            case -1:
                finishWithDelay();
                break;
        }

        // After the switch, the last page relabels Next as Done and cancels both animators, so the
        // help ends with no animation running.
        if (stepNumber == 5) {
            nextButton.setText("Done");
            if (handAnimator != null) {
                handAnimator.cancel();
            }
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
            }
        }
    }

    /**
     * Releases the camera first, then finishes 600 ms later.
     */
    private void finishWithDelay() {
        cameraPreview.releaseCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 600);
    }
}
