/*
 * Shows a long-exposure result built from a saved image. onCreate reads the file name, alpha and
 * exposure time from the intent extras and starts ExposureTask. The task decodes the file in the
 * background, copies its pixels into an int array, passes them with alpha and a scaled exposure
 * time to the native approxExposure, and builds exposedBitmap from that same array. onPostExecute
 * frees the source and displays the result. The menu saves exposedBitmap as a JPEG under a Lenx
 * folder on external storage, and sharing saves first when needed and then sends the saved file.
 */
package com.obnelor.lenx.preview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnelor.lenx.R;
import com.obnelor.lenx.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayActivity extends AppCompatActivity {

    static {
        // Loaded in the static block, before any instance can call approxExposure. A load failure
        // surfaces when the class is initialised.
        System.loadLibrary("LenxLongEx");
        Log.i("DisplayActivity", "Native library loaded");
    }

    private String                      bitmapFilename;
    private double                      alpha;
    private int                         exposureTime;
    private String                      savedPath;
    /**
     * Once true, later save or share taps reuse savedPath and do not write another file.
     */
    private boolean                     saved = false;

    /**
     * Null until the task finishes. It is recycled on back press and on destroy.
     */
    private Bitmap                      exposedBitmap;

    private TouchImageView              imageView;

    private ExposureTask                exposureTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.preview_activity_display);

        imageView = (TouchImageView) findViewById(R.id.preview_display_imageview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Missing extras fall back to Bundle defaults: a null name, 0.0 alpha and 0 exposure time.
        bitmapFilename = getIntent().getExtras().getString("preview_bitmap_filename");
        alpha = getIntent().getExtras().getDouble("preview_bitmap_alpha");
        exposureTime = getIntent().getExtras().getInt("preview_bitmap_exp_time");

        // start the native exposure task
        exposureTask = new ExposureTask();
        exposureTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still running is cancelled: it then frees its bitmap instead of showing it.
        exposureTask.cancel(true);
        if (exposedBitmap != null) {
            exposedBitmap.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        // clear the memory
        super.onBackPressed();
        if (exposedBitmap != null)
            exposedBitmap.recycle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.approx_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.mnu_share:
                Log.i("DisplayActivity", "sharing image");
                // save the bitmap to the gallery
                if (!saved) {
                    try {
                        // On IOException the share is abandoned with a toast, and saved stays
                        // false so the next tap retries.
                        saved = saveToGallery();
                    } catch (IOException e) {
                        saved = false;
                        Toast.makeText(this,"Unable to share the image", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }

                // open sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // savedPath is set only by a successful saveToGallery, so sharing always follows a
                // save.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, "Share"));

                break;

            case R.id.mnu_save:
                if (!saved) {
                    try {
                        saved = saveToGallery();
                    } catch (IOException e) {
                        saved = false;
                        // A failed save only shows a toast. saved stays false so the next tap
                        // tries again.
                        Toast.makeText(this, "Unable to save file", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                break;
            case android.R.id.home:
                finish();
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The name has one-second resolution (yyyyMMddHHmmss), so two saves in the same second target
     * the same file. The Lenx folder is created when missing; a picture that is not ready, or a
     * failed write, throws an IOException that the callers catch. The stream is closed either way.
     */
    private boolean saveToGallery() throws IOException {
        if (exposedBitmap == null || exposureTask.getStatus() != AsyncTask.Status.FINISHED) {
            throw new IOException("The picture is not ready");
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String filename = Environment.getExternalStorageDirectory()+ File.separator +
                "Lenx"+File.separator + dateFormat.format(date)+".jpg";

        File photo = new File(filename);
        photo.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(photo)) {
            exposedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        }

        // Scanning registers the new JPEG with the media store so other apps can find it.
        MediaScannerConnection.scanFile(this, new String[]{photo.getAbsolutePath()}, null, null);
        savedPath = filename;
        return true;
    }

    /**
     * Receives the image size and a row-major ARGB array of length w*h. The caller reads the
     * result back from the same array.
     */
    private native boolean approxExposure(int w, int h, int[] pixels, double alpha, int exposureTime);

    private class ExposureTask extends AsyncTask<Void, Void, Boolean> {

        private Bitmap sourceBitmap;
        private int[] pixels;

        @Override
        protected Boolean doInBackground(Void... params) {
            // If decoding fails, no exposure is applied and exposedBitmap stays null, so
            // onPostExecute sets a null image.
            if (loadBitmap() == 0) {
                Log.e("DisplayActivity", "Unable to load bitmap "+bitmapFilename);
            } else {
                applyExposure();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // free the pixels array
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            sourceBitmap = null;
            pixels = null;

            // load the new bitmap
            imageView.setImageBitmap(exposedBitmap);

            System.gc();
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            if (exposedBitmap != null) {
                exposedBitmap.recycle();
            }
        }

        private int loadBitmap() {
            sourceBitmap = BitmapFactory.decodeFile(bitmapFilename);
            return sourceBitmap == null ? 0 : 1;
        }

        private int applyExposure() {
            // call native api here
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            pixels = new int[w * h];


            // The exposure time is multiplied by 20 before the native call, e.g. 3 becomes 60.
            int sampleExposure = exposureTime * 20;

            // A stride of w copies the whole image row by row into the array.
            sourceBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // The native call's return value is ignored. Whatever it left in pixels becomes the
            // output bitmap.
            approxExposure(w, h, pixels, alpha, sampleExposure);

            exposedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            exposedBitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            return 1;
        }
    }
}
