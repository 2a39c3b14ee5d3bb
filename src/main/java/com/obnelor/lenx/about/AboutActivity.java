/*
 * Shows an about screen built with the AboutPage library: a description, three help entries that
 * each open a dialog showing an HTML raw resource, contact and store links, and a version line.
 * Tapping a help entry calls showRawDialog, which reads the resource text through readRawResource
 * and loads it into a WebView placed inside an AlertDialog.
 */
package com.obnelor.lenx.about;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import android.support.v7.app.AppCompatActivity;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import com.obnelor.lenx.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The built page view becomes the whole content of the activity. Items appear in the order
        // they are added, and each addGroup starts a new section for the entries that follow it.
        setContentView(new AboutPage(this)
                .setDescription("LenX is a clean, simple interface to help you generate long exposure photography effects using your smart phone camera. You can use it for generating DSLR-like effects like a pro - and it\u2019s as easy as shooting a video!")

                .addItem(new Element("Get amazing photos", R.drawable.ic_help_secondary_24dp)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showRawDialog(R.raw.tips);
                            }
                        }))
                .addItem(new Element("2x Mode and Live Preview", R.drawable.ic_flash_on_white_24dp)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showRawDialog(R.raw.mode_2x);
                            }
                        }))

                .addItem(new Element("Timer", R.drawable.ic_timer_white_24dp)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showRawDialog(R.raw.timer);
                            }
                        }))
                .addGroup("Lenx on Social")

                .addEmail("feedback@mail.example", "Send feedback")

                .addFacebook("sample.page", "Lenx of Facebook")

                .addInstagram("sampleapp", "Lenx on Instagram")

                .addPlayStore("com.example.app")

                .addGroup("About")

                .addItem(new Element("Version: 2.2.2", R.drawable.ic_info_secondary_24dp))

                .create());
    }

    /**
     * Builds a fresh WebView on each call. If reading fails, the stack trace is printed and
     * content stays empty, so the dialog still opens with a blank page instead of failing.
     */
    public void showRawDialog(int resid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        WebView wv = new WebView(this);
        String content = "";
        try {
            content = readRawResource(getResources(), resid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The resource text is loaded as HTML decoded as UTF-8, so the help files can carry markup
        // rather than plain text.
        wv.loadDataWithBaseURL(null, content, "text/html","utf-8", null);
        alert.setView(wv);
        // A null click listener means OK only dismisses the dialog.
        alert.setPositiveButton("OK", null);
        alert.show();
    }


    /**
     * Reads the whole raw resource into a String using the platform default charset. The loop
     * stops only when read returns -1. An empty resource gives "". The reader, and with it the
     * stream, is closed either way.
     */
    public static String readRawResource(final Resources res, final int resource) throws IOException {
        final InputStream inputStream = res.openRawResource(resource);
        final StringBuilder text = new StringBuilder();
        final char[] buffer=new char[1024];
        int length;
        try (final InputStreamReader in = new InputStreamReader(inputStream)) {
            while ((length=in.read(buffer))!=-1)
            {
                // read may fill only part of the 1024-char buffer, so only the first length chars
                // are appended.
                text.append(buffer, 0, length);
            }
        }
        return text.toString();
    }
}
