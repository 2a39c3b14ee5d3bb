/*
 * Decodes the file at the extra's path once, at creation, and sets the result on the image view.
 */
package com.obnelor.lenx;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows the saved capture named by the "filename" extra.
 */
public class PreviewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ImageView imageView = (ImageView) findViewById(R.id.preview_image);
        // decodeFile gives null for a missing or unreadable file, and the view then shows no
        // image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filename")));
    }
}
