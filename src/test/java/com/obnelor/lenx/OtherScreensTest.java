/*
 * Builds the screens beside the main one with Robolectric and checks them: the about page and its
 * help dialogs, the first-start intro, ConfirmDialogFragment's four callbacks, DisplayActivity's
 * exposed picture with save and share, and frame accumulation in OpenCVImageProcessingAPI.
 * withText finds views by their exact text, depth first, and assertColor checks opaque alpha and
 * each channel within 2. Device.setUp is called only where permissions, the main-looper schedulers
 * or a fresh main screen are needed.
 */
package com.obnelor.lenx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelor.lenx.about.AboutActivity;
import com.obnelor.lenx.core.LenxPreferences;
import com.obnelor.lenx.ftue.IntroActivity;
import com.obnelor.lenx.lenx.LenxActivity2;
import com.obnelor.lenx.preview.DisplayActivity;
import com.obnelor.lenx.processing.FrameBuffer;
import com.obnelor.lenx.processing.OpenCVImageProcessingAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The about page, the intro, the confirm dialog, the exposure preview and the native library.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Returns the first view in depth-first order whose text equals the string exactly, or null;
     * the root is checked before its children.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void anAboutHelpItemShowsItsHtmlInADialog() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = about.getWindow().getDecorView();
        // Each fixed label must appear somewhere under the decor view.
        for (String shown : new String[]{"Lenx on Social", "Send feedback", "Version: 2.2.2"}) {
            assertTrue(shown, withText(root, shown) != null);
        }
        View item = withText(root, "Timer");
        // The Timer text sits inside a clickable row, so the walk climbs parents until it reaches
        // the view holding the listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content is a WebView; its last loadDataWithBaseURL call shows which help
        // HTML was loaded.
        WebView page = (WebView) shadowOf(dialog).getView();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("<h3>Timer</h3>"));
    }

    @Test
    public void theIntroOpensOnTheFirstStartOnlyAndDoneClosesIt() {
        Device.setUp(true);
        // Without the intro marked as shown, the main screen starts the intro over itself.
        Robolectric.buildActivity(LenxActivity2.class).setup();
        Intent intro = Device.nextStarted();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // The intro pager holds six slides.
        assertEquals(6, ((ViewPager) activity.findViewById(com.github.paolorotolo.appintro.R.id.view_pager))
                .getAdapter().getCount());
        // Done records the intro as shown and finishes, so the second main screen below starts
        // nothing.
        activity.onDonePressed();
        assertTrue(LenxPreferences.getInstance().isIntroShown());
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(LenxActivity2.class).setup();
        // The intro intent was already taken by nextStarted, so null means nothing new was
        // started.
        assertNull(Device.nextStarted());
    }

    @Test
    public void eachConfirmDialogButtonAndACancelReachTheCallback() {
        final List<String> calls = new ArrayList<>();
        ConfirmDialogFragment.Callback callback = new ConfirmDialogFragment.Callback() {
            @Override
            public void onPositiveClick() {
                calls.add("positive");
            }

            @Override
            public void onNeutralClick() {
                calls.add("neutral");
            }

            @Override
            public void onNegativeClick() {
                calls.add("negative");
            }

            @Override
            public void onCancelled() {
                calls.add("cancelled");
            }
        };
        // PreviewActivity only hosts the fragments through its support fragment manager.
        PreviewActivity host = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // 0 stands for no button: that pass cancels the dialog instead of clicking.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE, 0}) {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.configure(R.drawable.ic_launcher, "Delete", "Delete the picture?", "Yes", "Later", "No", callback);
            // Each fragment gets its own tag; executePendingTransactions makes the dialog exist
            // before getDialog is read.
            fragment.show(host.getSupportFragmentManager(), "confirm" + button);
            host.getSupportFragmentManager().executePendingTransactions();
            AlertDialog dialog = (AlertDialog) fragment.getDialog();
            if (button == 0) {
                dialog.cancel();
            } else {
                dialog.getButton(button).performClick();
            }
            // Idling lets any posted callback work run before the next pass, keeping the recorded
            // order.
            Device.idle(0);
        }
        assertEquals(Arrays.asList("positive", "neutral", "negative", "cancelled"), calls);
    }

    @Test
    public void theExposurePreviewShowsTheExposedPictureAndSavesAndSharesIt() throws Exception {
        Device.setUp(true);
        // two halves: one that the exposure doubles, one that it clips at 255
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // A 4x2 picture of 100, 50, 20 with one grey 200 pixel at (3, 1).
        source.eraseColor(Color.rgb(100, 50, 20));
        source.setPixel(3, 1, Color.rgb(200, 200, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("preview_bitmap_filename", file.getPath())
                .putExtra("preview_bitmap_alpha", 0.05)
                .putExtra("preview_bitmap_exp_time", 2);

        // AsyncTasks run inline, so the exposure is computed during setup and idle(0) drains what
        // they post.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        Device.idle(0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) display.findViewById(R.id.preview_display_imageview))
                .getDrawable()).getBitmap();
        // alpha 0.05 times 2 s (40 frames) doubles each channel
        assertEquals(Color.rgb(200, 100, 40), shown.getPixel(0, 0));
        // Doubling 200 gives 400 in each channel, which clips to 255.
        assertEquals(Color.rgb(255, 255, 255), shown.getPixel(3, 1));

        shadowOf(display).clickMenuItem(R.id.mnu_save);
        // Saving writes one JPEG into the Lenx folder of external storage, and the listing must
        // hold exactly that file.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Lenx").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));

        shadowOf(display).clickMenuItem(R.id.mnu_share);
        // Share starts a chooser; the wrapped send intent in EXTRA_INTENT must carry the saved
        // file's uri as its stream.
        Intent send = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // a picture that cannot be decoded leaves nothing to save, and the screen says so
        intent.putExtra("preview_bitmap_filename", new File(file.getParent(), "missing.png").getPath());
        // Same intent pointing at a missing file, so the second screen has no picture to save.
        DisplayActivity undecoded = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        Device.idle(0);
        shadowOf(undecoded).clickMenuItem(R.id.mnu_save);
        // The save then reports failure by toast.
        assertEquals("Unable to save file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNativeLibraryAccumulatesFramesAndScalesTheBrightestTo255() {
        OpenCVImageProcessingAPI library = new OpenCVImageProcessingAPI();
        FrameBuffer frame = new FrameBuffer(4, 2);
        int[] out = new int[8];
        // A fresh buffer converts to opaque black: alpha 0xFF and zero channels.
        library.convertScale(4, 2, frame.getRgbFloats(), out);
        assertEquals("nothing accumulated stays black", 0xFF000000, out[0]);

        // an orange frame twice, at a small weight
        frame.setYuvData(Device.frame(4, 2, 255, 128, 0));
        // Each accumulate adds weight times the frame's RGB: two passes at 0.01 give 2 x 0.01 x
        // 255 = 5.1 in the first float, within 0.02.
        library.accumulate(4, 2, frame.getYuvData(), frame.getRgbFloats(), 0.01);
        library.accumulate(4, 2, frame.getYuvData(), frame.getRgbFloats(), 0.01);
        assertEquals(2 * 0.01 * 255, frame.getRgbFloats()[0], 0.02);

        // convertScale scales so the brightest channel reaches 255: orange keeps 255, 128, 0.
        library.convertScale(4, 2, frame.getRgbFloats(), out);
        assertColor(255, 128, 0, out[5]);
        int[] fast = new int[8];
        // convertScale2 must match convertScale within the same tolerance.
        library.convertScale2(4, 2, frame.getRgbFloats(), fast);
        assertColor(255, 128, 0, fast[5]);

        // a blue frame on top: both colours add up, red and blue now equally bright
        frame.setYuvData(Device.frame(4, 2, 0, 0, 255));
        // Blue at 0.02 adds 0.02 x 255 = 5.1 to blue, equal to red's 5.1, so both scale to 255
        // while green, 2.56 of 5.1, stays near 128.
        library.accumulate(4, 2, frame.getYuvData(), frame.getRgbFloats(), 0.02);
        library.convertScale(4, 2, frame.getRgbFloats(), out);
        assertColor(255, 128, 255, out[0]);
    }

    private static void assertColor(int red, int green, int blue, int pixel) {
        // The unsigned shift keeps alpha in 0 to 255 instead of sign-extending it.
        assertEquals(0xFF, pixel >>> 24);
        assertEquals(red, (pixel >> 16) & 0xFF, 2);
        assertEquals(green, (pixel >> 8) & 0xFF, 2);
        assertEquals(blue, pixel & 0xFF, 2);
    }
}
