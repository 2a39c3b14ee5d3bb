/*
 * Runs the camera screen. It binds its widgets, picks a camera backend, and hands most user
 * actions to a CameraControlsPresenter. As CameraContract.CameraView, it lets the presenter push
 * state back into the widgets. onCreate wires the listeners, chooses LollipopCameraApi or
 * LegacyCameraApi from the weakest camera hardware level, and schedules startCamera; the lifecycle
 * callbacks then forward to the presenter. BillingHelper callbacks control hasFeature through the
 * cameraReady flag. A settings button morphs into a floating toolbar and back, and its starting
 * position is kept in fabStartX/fabStartY between expandToolbar and collapseToolbar.
 */
package com.obnelor.lenx.lenx;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.RenderScript;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnelor.lenx.PreviewActivity;
import com.obnelor.lenx.R;
import com.obnelor.lenx.billing.BillingHelper;
import com.obnelor.lenx.billing.Purchase;
import com.obnelor.lenx.about.AboutActivity;
import com.obnelor.lenx.camera.CameraApi;
import com.obnelor.lenx.camera.CameraSettings;
import com.obnelor.lenx.camera.LegacyCameraApi;
import com.obnelor.lenx.camera.LollipopCameraApi;
import com.obnelor.lenx.core.CaptureTimer;
import com.obnelor.lenx.core.LenxPreferences;
import com.obnelor.lenx.core.LogHelper;
import com.obnelor.lenx.ftue.IntroActivity;
import com.obnelor.lenx.views.BadgeIcon;
import com.obnelor.lenx.views.CountDownView;
import com.obnelor.lenx.views.LenxSpinBox2;
import com.obnelor.lenx.views.PreviewImageView;
import com.obnelor.lenx.views.PreviewView;

import java.io.File;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Serves as the view that the presenter drives through the public methods below. It is also the
 * listener for BillingHelper's ready, error, disconnect and purchase callbacks.
 */
public class LenxActivity2 extends AppCompatActivity implements BillingHelper.BillingListener,
        CameraContract.CameraView {

    /**
     * Every field bound by ButterKnife is filled during onCreate and set back to null by the
     * binder's unbind. None is usable before setContentView and bind have run.
     */
    @Bind(R.id.preview_container) ViewGroup previewContainer;
    @Bind(R.id.base_view) PreviewView baseView;
    @Bind(R.id.preview_frame) PreviewImageView previewView;
    @Bind(R.id.slider) DiscreteSeekBar zoomSlider;
    @Bind(R.id.slider1) DiscreteSeekBar exposureSlider;
    @Bind(R.id.timer_view) BadgeIcon timerView;
    @Bind(R.id.countdown_view) CountDownView countDownView;
    @Bind(R.id.shutter_button) FloatingActionButton shutterButton;
    @Bind(R.id.timer_textview) TextView timerTextView;
    @Bind(R.id.settings_fab) FloatingActionButton settingsFAB;
    @Bind(R.id.floating_toolbar) Toolbar floatingToolbar;

    @Bind(R.id.button_2x) ImageView button2x;
    @Bind(R.id.button_size) ImageView buttonSize;
    @Bind(R.id.button_timer) ImageView buttonTimer;
    @Bind(R.id.button_preview) ImageView buttonPreview;
    @Bind(R.id.button_switch_camera) ImageView buttonSwitchCamera;
    @Bind(R.id.button_about) ImageView buttonAbout;

    @Bind(R.id.permission_dialog) LinearLayout permissionDialogLayout;
    @Bind(R.id.grant_permission_button) Button grantPermissionButton;

    @Bind(R.id.root_view) RelativeLayout rootView;

    private BillingHelper billingHelper;

    /**
     * Assigned once in onCreate and never replaced. All listeners and lifecycle methods below
     * dereference it, so it must be set before any of them can fire.
     */
    private CameraContract.CameraControls presenter;
    private MaterialDialog permissionDialog;

    /**
     * Set only once billing has connected and cleared again on a billing error. Until then,
     * hasFeature reports every feature as locked, whatever was purchased.
     */
    private boolean cameraReady = false;

    /**
     * Created late in onCreate on the main thread. The toolbar listeners reach it only on a click,
     * and clicks are delivered after onCreate returns.
     */
    private Handler handler;

    /**
     * Captured when expandToolbar starts on API 21 and above. collapseToolbar moves the settings
     * button back to this point.
     */
    private float fabStartX;
    private float fabStartY;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lenx2);
        // bind looks ids up in the inflated layout, so it must come after setContentView.
        ButterKnife.bind(this);

        // Starts hidden; expandToolbar is what shows it.
        floatingToolbar.setVisibility(View.INVISIBLE);

        settingsFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandToolbar();
            }
        });

        // Built before the presenter so that billing callbacks can arrive early. hasFeature
        // stays false until onBillingReady runs.
        billingHelper = new BillingHelper(this, "YOUR_BASE64_PUBLIC_KEY", this);

        // Example: a device with one FULL and one LEGACY camera gets LEGACY from findSupportLevel
        // and skips this branch. Below API 21 the block is skipped entirely, so presenter is still
        // null afterwards.
        if (Build.VERSION.SDK_INT >= 21) {
            CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            int supportLevel = findSupportLevel(cameraManager);

            if (supportLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                presenter = new CameraControlsPresenter(this,
                        new LollipopCameraApi(cameraManager), new CaptureTimer(),
                        RenderScript.create(this));
            }
        }

        // Covers both pre-21 devices and devices whose weakest camera is legacy, so presenter is
        // non-null from here on.
        if (presenter == null) {
            presenter = new CameraControlsPresenter(this, new LegacyCameraApi(), new CaptureTimer(),
                    RenderScript.create(this));
        }
        // getExtras returns null when the activity was started without extras; the value is passed
        // on unchanged.
        presenter.onCreate(getIntent().getExtras());

        zoomSlider.setVisibility(View.GONE);
        zoomSlider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // fromUser is not checked, so every change the seek bar reports reaches the
                // presenter, not only touches.
                presenter.setZoom(value);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        exposureSlider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                presenter.setExposure(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        baseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview only closes an open toolbar; it triggers nothing else.
                if (floatingToolbar.getVisibility() == View.VISIBLE) {
                    collapseToolbar();
                }
            }
        });

        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing is started before the presenter handles the shutter, so one tap both
                // closes the toolbar and acts on capture.
                if (floatingToolbar.getVisibility() == View.VISIBLE) {
                    collapseToolbar();
                }
                presenter.onShutterClicked();
            }
        });

        // An empty text takes the hide branch of setCountdownText, so the countdown label is gone
        // until the presenter sends a non-empty value.
        setCountdownText("");

        buttonTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting with a 60 ms delay runs the picker on a later main-thread message, after
                // this click callback has returned. The other toolbar buttons below use the same
                // pattern.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTimerPicker();
                    }
                }, 60);
            }
        });

        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTimerPicker();
                    }
                }, 60);
            }
        });

        timerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        buttonSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSizePicker();
                    }
                }, 60);
            }
        });

        button2x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.toggleTwoX();
                    }
                }, 60);
            }
        });

        buttonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.togglePreview();
                    }
                }, 60);
            }
        });

        buttonSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.switchCamera();
                    }
                }, 60);
            }
        });

        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other toolbar buttons, this one goes straight to AboutActivity
                // without the presenter or a delay.
                Intent intent = new Intent(LenxActivity2.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // Starting state: the exposure slider stays hidden until setupExposure reports support,
        // baseView until attachCamera, and the processed frame until showProcessButton(true).
        exposureSlider.setVisibility(View.GONE);
        baseView.setVisibility(View.INVISIBLE);
        previewView.setVisibility(View.GONE);
        permissionDialogLayout.setVisibility(View.GONE);

        grantPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the system permission request; the answer arrives in
                // onRequestPermissionsResult under request code 4.
                requestCameraPermissions();
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
            }
        });

        handler = new Handler();
        // Runs presenter.startCamera 100 ms later on the main thread instead of inside onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.startCamera();
            }
        }, 100);

        // The intro is started on top while this activity finishes its own setup.
        if (!LenxPreferences.getInstance().isIntroShown()) {
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The presenter's start and stop are tied to resume and pause, so the camera side follows
        // whether the activity is in the foreground.
        presenter.onStart();
    }

    @Override
    public void onBackPressed() {
        // While the toolbar is open, back only closes it; a second press leaves the activity.
        if (floatingToolbar.getVisibility() == View.VISIBLE) {
            collapseToolbar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            // Billing is released before super.onDestroy, and the presenter is torn down after it.
            billingHelper.dispose();
        }

        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public void attachCamera(CameraApi cameraApi) {
        // The backend's surface listener is installed first, so the texture view is only shown
        // once that listener is on it.
        baseView.setSurfaceTextureListener(cameraApi.getSurfaceListener());
        baseView.setVisibility(View.VISIBLE);
        LogHelper.logInfo(this, "surface attached");
    }

    @Override
    public void setPreviewDimensions(int width, int height) {
        // Both the live view and the processed-frame view get the same ratio, so the two stay the
        // same shape.
        baseView.setAspectRatio(width, height);
        previewView.setAspectRatio(width, height);
    }

    @Override
    public void setupExposure(int min, int max, int value, boolean exposureSupported) {
        if (!exposureSupported) {
            exposureSlider.setVisibility(View.GONE);
        } else {
            exposureSlider.setVisibility(View.VISIBLE);
            exposureSlider.setMin(min);
            exposureSlider.setMax(max);
            // Out-of-range values fall back to 0. Example: min -4, max 4, value 9 shows 0.
            exposureSlider.setProgress(value < min || value > max? 0: value);
        }
    }

    @Override
    public void setupZoom(int min, int max, int value, boolean zoomSupported) {
        if (!zoomSupported) {
            zoomSlider.setVisibility(View.GONE);
        } else {
            zoomSlider.setVisibility(View.VISIBLE);
            zoomSlider.setMin(min);
            zoomSlider.setMax(max);
            // Out-of-range values fall back to 1. Example: min 1, max 10, value 0 shows 1.
            zoomSlider.setProgress(value > max || value < min ? 1 : value);
        }
    }

    @Override
    public void setTimerText(String label) {
        timerView.setBadgeText(label);
        // label must be non-null. An empty label selects the timer-off icon, and any other label
        // selects the active one.
        buttonTimer.setImageResource(label.isEmpty() ? R.drawable.ic_timer_off_grey_400_24dp :
                R.drawable.ic_timer_white_24dp);
    }

    @Override
    public void setCountdownText(String text) {
        // Null and empty text both hide the label, so callers can pass either to clear it.
        if (text != null && !text.isEmpty()) {
            timerTextView.setVisibility(View.VISIBLE);
            timerTextView.setText(text);
        } else {
            timerTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCountdownStarted() {
        countDownView.start();
    }

    /**
     * showSizePicker calls this with false when the presenter offers no sizes. Its body is empty,
     * so nothing visible happens in that case.
     */
    public void onNoSizes(boolean active) {
    }

    @Override
    public void setTwoXMode(boolean enabled) {
        button2x.setImageResource(enabled?
                R.drawable.ic_flash_on_white_24dp :
                R.drawable.ic_flash_off_grey_400_24dp);
    }

    @Override
    public void showFrame(Bitmap bitmap) {
        previewView.setImageBitmap(bitmap);
    }

    @Override
    public void showProcessButton(boolean enabled) {
        // The processed-frame view occupies layout space only while enabled, because GONE removes
        // it from layout.
        previewView.setVisibility(enabled? View.VISIBLE: View.GONE);
    }

    @Override
    public void setFrameProcessing(boolean enabled) {
        buttonPreview.setImageResource(enabled?
                R.drawable.ic_visibility_white_24dp:
                R.drawable.ic_visibility_off_grey_400_24dp);
    }

    @Override
    public void setPreviewSize(CameraSettings.PreviewSize previewSize) {
        // Uses baseView's current laid-out size, so this needs the view to have been measured
        // already.
        int previewWidth = baseView.getWidth();
        int previewHeight = baseView.getHeight();

        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, previewWidth, previewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // Fit and rotate the preview buffer to the current display rotation
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Example: a 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280) =
            // 1.5, so the buffer is scaled up to cover the whole view.
            float scale = Math.max(
                    (float) previewHeight / previewSize.getHeight(),
                    (float) previewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) gives 90*(1-2) = -90 degrees, and ROTATION_270 (3) gives +90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // ROTATION_0 matches neither branch and keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }

        baseView.setTransform(matrix);
    }

    @Override
    public void setCameraFacing(int facing) {
        // Only facing == 1 selects the front-camera icon; every other value shows the rear one.
        buttonSwitchCamera.setImageResource(facing == 1 ?
                R.drawable.ic_camera_front_white_24dp :
                R.drawable.ic_camera_rear_white_24dp);
    }

    @Override
    public void showMessage(CharSequence message) {
        // Messages appear as a Snackbar anchored on rootView, while showError below uses a Toast.
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showError(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks that camera and storage permissions are both granted. Both must hold.
     */
    @Override
    public boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestCameraPermission() {
        // Does not ask the system directly. It swaps in the in-layout prompt, and the real request
        // happens when grantPermissionButton is pressed.
        showPermissionPrompt();
    }

    @Override
    public boolean hasFeature(String sku) {
        // The conditions short-circuit, so isPurchased is not consulted while billing is not
        // ready.
        return cameraReady && billingHelper != null && billingHelper.isPurchased(sku);
    }

    @Override
    public void requestFeature(String sku) {
        if (billingHelper != null) {
            // The purchase flow's activity result comes back through onActivityResult, which hands
            // it to billingHelper first.
            billingHelper.launchPurchase(sku);
        }
    }

    @Override
    public void openPreview(Bundle bundle) {
        // The bundle must carry a non-null "filename". getString returns null otherwise, and new
        // File(null) throws NullPointerException.
        String file = bundle.getString("filename");
        scanFile(file);

        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Broadcasts a media-scan request for the saved file so media apps can index it. openPreview
     * calls it before opening the preview.
     */
    private void scanFile(String filename) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filename)));
        sendBroadcast(intent);
    }

    @Override
    public void onCaptureStarted() {
        // Recording state is shown by swapping both the icon and the tint, and onCaptureStopped
        // restores the pair.
        shutterButton.setImageResource(R.drawable.ic_stop_white_24dp);
        shutterButton.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.red_primary)));
    }

    @Override
    public void onCaptureStopped() {
        shutterButton.setImageResource(R.drawable.ic_slow_motion_video_white_24dp);
        shutterButton.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.color_accent)));
    }

    private void showPermissionPrompt() {
        // The exposure and zoom sliders hidden here are not re-shown by
        // onRequestPermissionsResult; setupExposure and setupZoom are what make them visible.
        permissionDialogLayout.setVisibility(View.VISIBLE);
        settingsFAB.setVisibility(View.GONE);
        shutterButton.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        timerView.setVisibility(View.GONE);
        exposureSlider.setVisibility(View.GONE);
        zoomSlider.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 4) {
            // Checks both results in the order they were requested, camera then storage. A partial
            // grant, or a cancelled request with an empty array, leaves the prompt showing.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // The camera is retried before the hidden controls are brought back.
                presenter.retryCamera();
                settingsFAB.setVisibility(View.VISIBLE);
                shutterButton.setVisibility(View.VISIBLE);
                previewContainer.setVisibility(View.VISIBLE);
                timerView.setVisibility(View.VISIBLE);
                permissionDialogLayout.setVisibility(View.GONE);
            }
        }
    }

    private void requestCameraPermissions() {
        // Request code 4 here must match the check in onRequestPermissionsResult, or the result is
        // ignored.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
    }

    private void showTimerPicker() {
        // The dialog opens with the presenter's current timer value, and each listener callback
        // passes its value straight to the presenter.
        new LenxSpinBox2.TimerDialogBuilder(this)
                .setTitle("Timer")
                .setValue(presenter.getTimer())
                .setListener(new LenxSpinBox2.TimerListener() {
                    @Override
                    public void setTimerDelay(int delay) {
                        presenter.setTimerDelay(delay);
                    }

                    @Override
                    public void setTimerEnabled(boolean enabled) {
                        presenter.setTimerEnabled(enabled);
                    }

                    @Override
                    public void setTimerOption(boolean startDelay) {
                        presenter.setTimerOption(startDelay);
                    }
                })
                .show();
    }

    private void showSizePicker() {
        CharSequence[] names = presenter.getResolutionNames();
        int selected = presenter.getSelectedResolution();

        // A null or empty list opens no dialog. onNoSizes is called instead and the method
        // returns.
        if (names == null || names.length == 0) {
            onNoSizes(false);
            return;
        }

        new MaterialDialog.Builder(this)
                .title("Select Size")
                .items(names)
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        presenter.selectResolution(which);
                        return true;
                    }
                })
                .positiveText("SELECT")
                .show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void expandToolbar() {
        // Below API 21 there is no circular reveal, so the two views simply swap visibility.
        if (Build.VERSION.SDK_INT < 21) {
            settingsFAB.setVisibility(View.INVISIBLE);
            floatingToolbar.setVisibility(View.VISIBLE);
            return;
        }

        int cx = floatingToolbar.getLeft() + floatingToolbar.getWidth() / 2 ;
        // cy subtracts half the button's height because View.Y places its top edge, so the button
        // ends vertically centred on the toolbar.
        int cy = floatingToolbar.getTop() + floatingToolbar.getHeight() / 2 - settingsFAB.getHeight()/2;

        Path arc = new Path();
        fabStartX = settingsFAB.getX();
        fabStartY = settingsFAB.getY();
        arc.moveTo(fabStartX, fabStartY);
        // The control point shares the start's y and sits halfway along x, so the button leaves
        // horizontally and then bends toward the toolbar.
        arc.quadTo((fabStartX + cx) / 2, fabStartY, cx, cy);

        ObjectAnimator animator = ObjectAnimator.ofFloat(settingsFAB, View.X, View.Y, arc);

        // Example: a 1000x150 toolbar gives 1000/2 + 80 = 580 px, beyond the toolbar's half-width
        // so the reveal fully covers it.
        int radius = Math.max(floatingToolbar.getWidth(), floatingToolbar.getHeight()) / 2 + 80;

        Animator reveal = createCircularReveal(floatingToolbar,
                floatingToolbar.getWidth()/2,
                floatingToolbar.getHeight()/2,
                settingsFAB.getWidth()/2,
                radius);

        AnimatorSet animatorSet = new AnimatorSet();
        // The move plays first and the reveal second, growing from the button's half-width to the
        // radius above.
        animatorSet.playSequentially(animator, reveal);
        animatorSet.start();

        // When the move ends, the button is hidden and the toolbar made visible, so the reveal
        // that follows plays on a visible view.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                settingsFAB.setVisibility(View.INVISIBLE);
                floatingToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Animator createCircularReveal(View view,
                                          int centerX,
                                          int centerY,
                                          float startRadius,
                                          float endRadius) {
        return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void collapseToolbar() {
        if (Build.VERSION.SDK_INT < 21) {
            floatingToolbar.setVisibility(View.INVISIBLE);
            settingsFAB.setVisibility(View.VISIBLE);
            return;
        }

        // Mirrors expandToolbar: the reveal shrinks from the same radius formula down to the
        // button's half-width.
        int radius = settingsFAB.getWidth() / 2;
        int toolbarRadius = Math.max(floatingToolbar.getWidth(), floatingToolbar.getHeight()) / 2 + 80;
        Animator reveal = createCircularReveal(floatingToolbar,
                floatingToolbar.getWidth() / 2,
                floatingToolbar.getHeight() / 2,
                toolbarRadius,
                radius);

        Path arc = new Path();
        float currentX = settingsFAB.getX();
        float currentY = settingsFAB.getY();
        arc.moveTo(currentX, currentY);
        // The control point equals the start point, so the curve reduces to a straight segment
        // back to the position saved in expandToolbar.
        arc.quadTo(currentX, currentY, fabStartX, fabStartY);

        ObjectAnimator settingsMovement = ObjectAnimator.ofFloat(settingsFAB, View.X, View.Y, arc);

        AnimatorSet animatorSet = new AnimatorSet();
        // Order is the reverse of expanding: the reveal shrinks first, then the button moves back.
        animatorSet.playSequentially(reveal, settingsMovement);
        animatorSet.start();

        // When the reveal ends, the toolbar is hidden and the button shown, so the button is
        // visible during its return movement.
        reveal.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                floatingToolbar.setVisibility(View.INVISIBLE);
                settingsFAB.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void onPurchaseComplete(String sku, Purchase purchase) {

    }

    @Override
    public void onBillingDisconnected() {
        // ignore
    }

    @Override
    public void onBillingError(int error, Throwable e) {
        cameraReady = false;
    }

    /**
     * Purchases are queried as soon as billing connects, and the flag that enables
     * hasFeature is set at the same time.
     */
    @Override
    public void onBillingReady() {
        billingHelper.queryPurchases();
        cameraReady = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billingHelper gets the result first, and only results it does not handle reach super.
        // billingHelper is always set by then because onCreate creates it.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the lowest hardware level among all cameras. Legacy ranks below every other level,
     * although its constant is not the smallest, so one legacy camera makes the result legacy.
     * With no cameras, or on an access error, the result stays legacy, which selects the older
     * camera API.
     */
    @TargetApi(21)
    private int findSupportLevel(CameraManager cameraManager) {
        int lowestSupportLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        boolean cameraFound = false;

        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                int supportedLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                // Example with LIMITED 0, FULL 1, LEGACY 2: FULL then LIMITED gives 0. FULL,
                // LEGACY, LIMITED gives 2, because once the result is LEGACY the third clause
                // blocks any later change.
                if (!cameraFound || supportedLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        || (lowestSupportLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        && supportedLevel < lowestSupportLevel)) {
                    lowestSupportLevel = supportedLevel;
                }
                cameraFound = true;

                Log.i("LenxActivity2", "support level: " + supportedLevel + ", id: " + id);
            }
        } catch (CameraAccessException e) {
            // An error after some cameras were read keeps the level found so far; only an error
            // before the first camera leaves the initial LEGACY.
            e.printStackTrace();
        }

        return lowestSupportLevel;
    }


}
