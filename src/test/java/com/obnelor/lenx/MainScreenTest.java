/*
 * Runs LenxActivity2 under Robolectric with the Device helpers standing in for permissions,
 * cameras and surfaces, then drives it through clicks, dialogs and preferences and checks camera
 * parameters, icons, snackbars, toasts and started intents. Each test starts with launch or
 * launchWithCamera, which marks the intro as shown so the main screen stays in front;
 * launchWithCamera also hands out surfaces, which is what lets a camera open. The controller and
 * activity fields are replaced after each recreate so later lookups reach the new instance.
 * Background work runs on the main looper, so Device.idle is what lets captures and saves finish.
 */
package com.obnelor.lenx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnelor.lenx.about.AboutActivity;
import com.obnelor.lenx.camera.CameraSettings;
import com.obnelor.lenx.core.LenxPreferences;
import com.obnelor.lenx.core.PhotoSaver;
import com.obnelor.lenx.lenx.LenxActivity2;

import java.io.File;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen, LenxActivity2, as the manifest starts it, the device playing its part.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Order matters: the screen's request is compared element by element with this array, and the
     * results sent back follow the same order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<LenxActivity2> controller;
    private LenxActivity2 activity;

    /**
     * Device.setUp comes first so cameras, permissions and schedulers exist when setup() runs the
     * activity to resumed; setting the intro as shown keeps the first-start intro from being
     * started over the screen.
     */
    private void launch(boolean granted) {
        Device.setUp(granted);
        LenxPreferences.getInstance().setIntroShown(true);
        controller = Robolectric.buildActivity(LenxActivity2.class).setup();
        activity = controller.get();
    }

    /** Launched with permissions, the camera open on its surface. */
    private void launchWithCamera() {
        launch(true);
        // Without surfaces no camera opens; theSizePickerReopensTheCameraAtThePickedSize relies on
        // that to find no size dialog.
        Device.surfaces(activity);
    }

    /**
     * The unchecked cast lets callers assign the result straight to the view type they expect; a
     * wrong type fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling 100 ms lets whatever the click posted to the main looper run before the caller
        // asserts.
        Device.idle(100);
    }

    private String snackbar() {
        // Looked up by the support design library's id; null means no snackbar is on screen.
        TextView text = view(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void withoutPermissionsThePanelShowsAndGrantingStartsTheCamera() {
        launch(false);
        // Lets posted start-up work settle before the permission panel is checked.
        Device.idle(200);
        assertEquals(View.VISIBLE, view(R.id.permission_dialog).getVisibility());
        assertEquals(View.GONE, view(R.id.shutter_button).getVisibility());
        assertEquals(View.GONE, view(R.id.settings_fab).getVisibility());

        click(R.id.grant_permission_button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The results below reuse code 4 so the screen matches them to its own request.
        assertEquals(4, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // a refusal leaves the panel up
        activity.onRequestPermissionsResult(4, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.permission_dialog).getVisibility());

        // The grants are also recorded on the application, as after a real grant, so permission
        // checks made afterwards succeed too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(4, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, view(R.id.permission_dialog).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.shutter_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.base_view).getVisibility());
        // A listener on the base texture view means the screen waits for a surface to open the
        // camera on.
        assertNotNull(((android.view.TextureView) view(R.id.base_view)).getSurfaceTextureListener());
    }

    @Test
    public void theCameraOpensOnItsSurfaceAndTheSlidersTakeItsRanges() {
        launchWithCamera();
        // Camera 0 is the back camera that Device.setUp registers.
        assertEquals(0, DeviceCamera.getLastOpenedCameraId());
        android.hardware.Camera.Parameters parameters = DeviceCamera.parameters();
        DiscreteSeekBar exposure = view(R.id.slider1);
        DiscreteSeekBar zoom = view(R.id.slider);
        assertEquals(View.VISIBLE, exposure.getVisibility());
        // The exposure slider spans the whole compensation range, so its max is max minus min; a
        // range of -3 to 3 would give 6.
        assertEquals(parameters.getMaxExposureCompensation() - parameters.getMinExposureCompensation(),
                exposure.getMax());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // DeviceCamera.open sets max-zoom to 10, so this expects a slider max of 9.
        assertEquals(parameters.getMaxZoom() - 1, zoom.getMax());
        // the back camera (facing 1) is open: the icon offers the front one
        assertEquals(R.drawable.ic_camera_front_white_24dp,
                shadowOf(((ImageView) view(R.id.button_switch_camera)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSlidersSetTheCameraAndSurviveARecreate() {
        launchWithCamera();
        ((DiscreteSeekBar) view(R.id.slider1)).setProgress(2);
        ((DiscreteSeekBar) view(R.id.slider)).setProgress(5);
        // Reading the parameters back from the opened camera shows the slider changes reached it.
        assertEquals(2, DeviceCamera.parameters().getExposureCompensation());
        assertEquals(5, DeviceCamera.parameters().getZoom());

        // recreate rebuilds the activity; the new instance needs surfaces again before it reopens
        // a camera, and the values must come back from stored state.
        controller.recreate();
        activity = controller.get();
        Device.surfaces(activity);
        assertEquals(2, DeviceCamera.parameters().getExposureCompensation());
        assertEquals(5, DeviceCamera.parameters().getZoom());
    }

    @Test
    public void theTimerDialogReachesTheBadgeAndATimedCaptureStopsByItself() {
        launchWithCamera();
        click(R.id.button_timer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // NumberPicker.setValue does not notify its listener, so the change from 1 to 2 is sent by
        // hand.
        picker.setValue(2);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
        ((Switch) dialog.findViewById(R.id.timer_state)).performClick();
        assertEquals("2", ((TextView) view(R.id.timer_view)).getText().toString());
        // A picker value of 2 becomes 2000 ms of capture time.
        assertEquals(2000, LenxPreferences.getInstance().getCaptureTime());
        assertTrue(LenxPreferences.getInstance().isTimerStatus());

        // With the timer on, no second shutter click is made: 2500 ms of idling covers the 2000 ms
        // capture, after which the preview screen must have been started.
        click(R.id.shutter_button);
        Device.deliver(3, 255, 255, 255);
        Device.idle(2500);
        Intent preview = Device.nextStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void theStartDelayCountsDownBeforeTheCaptureStarts() {
        launchWithCamera();
        click(R.id.button_timer);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.delay_state)).performClick();
        assertTrue(LenxPreferences.getInstance().isDelayedCapture());

        click(R.id.shutter_button);
        // A delayed start shows a countdown from 3 and keeps the idle shutter icon; after 3000 ms
        // the capture runs and the icon turns to stop.
        assertEquals("3", ((TextView) view(R.id.countdown_view)).getText().toString());
        assertEquals(R.drawable.ic_slow_motion_video_white_24dp, shutterIcon());
        Device.idle(3000);
        assertEquals(R.drawable.ic_stop_white_24dp, shutterIcon());
    }

    /**
     * Icons are compared by the drawable resource they were created from.
     */
    private int shutterIcon() {
        return shadowOf(((ImageView) view(R.id.shutter_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aCaptureAccumulatesTheFramesSavesAJpegAndOpensItsPreview() {
        launchWithCamera();
        click(R.id.shutter_button);
        assertEquals(R.drawable.ic_stop_white_24dp, shutterIcon());
        // Four frames of 200, 100, 50 accumulate; the second shutter click ends the capture and
        // saves it.
        Device.deliver(4, 200, 100, 50);
        click(R.id.shutter_button);
        assertEquals(R.drawable.ic_slow_motion_video_white_24dp, shutterIcon());

        Intent preview = Device.nextStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The saved path reaches the preview screen in the filename extra and must lie directly in
        // the album folder.
        File saved = new File(preview.getStringExtra("filename"));
        assertEquals(new File(PhotoSaver.albumPath), saved.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        android.hardware.Camera.Size size = DeviceCamera.parameters().getPreviewSize();
        assertEquals(size.width, picture.getWidth());
        // the brightest channel is scaled to 255: 200, 100, 50 comes out as 255, 128, 64
        int pixel = picture.getPixel(size.width / 2, size.height / 2);
        // Channels come out of the ARGB int by shift and mask; 100 x 255 / 200 = 127.5 and 50 x
        // 255 / 200 = 63.75 give 128 and 64, and the deltas allow for the NV21 round trip and JPEG
        // loss.
        assertEquals(255, (pixel >> 16) & 0xFF, 4);
        assertEquals(128, (pixel >> 8) & 0xFF, 6);
        assertEquals(64, pixel & 0xFF, 6);

        // The preview screen is built from the very intent the capture started, so it loads the
        // saved file.
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        assertEquals(picture.getWidth(), bitmap.getWidth());
    }

    @Test
    public void aSaveThatFailsSaysSo() throws Exception {
        launchWithCamera();
        // the album's place is taken by a file, so it cannot be made
        File album = new File(PhotoSaver.albumPath);
        // Whatever earlier tests left at the album path is removed first, so a plain file can take
        // its place.
        deleteAll(album);
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());

        click(R.id.shutter_button);
        Device.deliver(2, 200, 100, 50);
        click(R.id.shutter_button);
        // The failed save shows a toast and starts no preview; the blocking file is removed
        // afterwards.
        assertEquals("Unable to save the image", ShadowToast.getTextOfLatestToast());
        assertNull(Device.nextStarted());
        album.delete();
    }

    /**
     * Deletes depth first: listFiles gives null for a plain file or a missing path, so only
     * folders recurse, and each is emptied before its own delete.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    @Test
    public void theSizePickerReopensTheCameraAtThePickedSize() {
        launch(true);
        click(R.id.button_size);
        // Before surfaces arrive no camera is open, and the size button shows no dialog.
        assertNull("no sizes before the camera opens", ShadowDialog.getLatestDialog());

        Device.surfaces(activity);
        click(R.id.button_size);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        android.hardware.Camera.Parameters parameters = DeviceCamera.parameters();
        java.util.List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // The dialog preselects the current preview size's position in the camera's supported
        // list.
        assertEquals(sizes.indexOf(parameters.getPreviewSize()), dialog.getSelectedIndex());

        // Picks index 0, or 1 when 0 is current, so the choice always differs from the current
        // size; this needs at least two supported sizes.
        int other = sizes.indexOf(parameters.getPreviewSize()) == 0 ? 1 : 0;
        // Taken before the click, because DeviceCamera.opened moves to the camera opened next.
        android.hardware.Camera before = DeviceCamera.opened();
        // Selecting a row, confirming and idling lets the screen reopen the camera at that size.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(other), other, other);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle(100);
        android.hardware.Camera.Size picked = sizes.get(other);
        assertTrue("the camera it held is released first", shadowOf(before).isReleased());
        assertEquals(picked, DeviceCamera.parameters().getPreviewSize());
        // The snackbar names the picked width and height.
        assertEquals("Capture resolution set to: " + picked.width + " x " + picked.height, snackbar());

        // the picked size is kept for the next start
        controller.recreate();
        activity = controller.get();
        Device.surfaces(activity);
        // After the recreate and new surfaces, the stored size is applied again.
        assertEquals(picked, DeviceCamera.parameters().getPreviewSize());
    }

    @Test
    public void twoXModeAsksForThePurchaseAndStaysInNormalMode() {
        launchWithCamera();
        // 2x mode is not owned here: the click only starts the purchase flow, seen through a
        // BillingHelper log line, and the mode stays 1.
        click(R.id.button_2x);
        assertTrue(purchaseFlowStarted());
        assertEquals(1, LenxPreferences.getInstance().getMode());
        // The 2x button keeps its grey off icon while mode 1 holds.
        assertEquals(R.drawable.ic_flash_off_grey_400_24dp,
                shadowOf(((ImageView) view(R.id.button_2x)).getDrawable()).getCreatedFromResId());

        click(R.id.button_preview);
        // Outside 2x mode the preview button only explains itself in a snackbar.
        assertEquals("Preview mode is available with 2x Mode", snackbar());
    }

    @Test
    public void aStoredTwoXModeFallsBackToNormalModeAtStart() {
        // Mode 2 must be stored before the screen is built; launchWithCamera runs setUp once more.
        Device.setUp(true);
        LenxPreferences.getInstance().setMode(2);
        launchWithCamera();
        assertTrue(purchaseFlowStarted());
        // At start the stored mode 2 falls back to 1 and the purchase flow is started.
        assertEquals(1, LenxPreferences.getInstance().getMode());

        // normal mode processes the frames
        click(R.id.shutter_button);
        Device.deliver(2, 200, 100, 50);
        click(R.id.shutter_button);
        assertEquals(PreviewActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    /**
     * Scans the BillingHelper log and returns true at the first message naming the purchase flow
     * for paid_user.
     */
    private static boolean purchaseFlowStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingHelper")) {
            if (item.msg.contains("purchase flow started for paid_user")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void switchCameraReopensTheOtherLensOnACamera2Device() throws Exception {
        // level-3 cameras only: the camera2 backend
        Device.camera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        // The stored 1280x720 matches what the back camera2 camera offers.
        LenxPreferences.getInstance().setPreferredSize(new CameraSettings.PreviewSize(1280, 720));
        launchWithCamera();
        // The camera2 path works on the camera's own threads, so the icon is polled for up to 100
        // rounds of 20 ms instead of a fixed idle.
        Device.idleUntil(() -> switchIcon() == R.drawable.ic_camera_front_white_24dp);
        assertEquals(R.drawable.ic_camera_front_white_24dp, switchIcon());

        click(R.id.button_switch_camera);
        Device.idleUntil(() -> switchIcon() == R.drawable.ic_camera_rear_white_24dp);
        assertEquals(R.drawable.ic_camera_rear_white_24dp, switchIcon());
        // the back lens opened at its 1280x720, which the front lacks: it captures at its own 640x480
        click(R.id.button_size);
        MaterialDialog sizes = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The front camera2 camera offers only 640x480, so its one entry sits at index 0.
        assertEquals(0, sizes.getSelectedIndex());
    }

    @Test
    public void oneLegacyCameraKeepsTheOldCameraApi() {
        // One camera at legacy level is enough for the screen to stay on the old API, though the
        // other is full level.
        Device.camera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        launchWithCamera();
        click(R.id.button_size);
        // the old API's sizes, not the camera2 camera's 1280x720
        assertEquals(DeviceCamera.parameters().getSupportedPreviewSizes().size(),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    /**
     * Same resource check as shutterIcon, for the switch button; idleUntil polls it.
     */
    private int switchIcon() {
        return shadowOf(((ImageView) view(R.id.button_switch_camera)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theAboutButtonOpensTheAboutPage() {
        // No surfaces are needed: the about button works without an open camera.
        launch(true);
        click(R.id.button_about);
        assertEquals(AboutActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }
}
