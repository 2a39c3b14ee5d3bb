/*
 * Keeps the app's camera and screen settings in one private SharedPreferences file, each under its
 * own key, read back with a fixed default and written through an editor that commits at once. init
 * must run before getInstance returns anything but null, and each init call replaces the shared
 * instance with a new one over the same file. Every setter opens an editor, puts one or two values
 * and calls commit, which writes synchronously, so the value is stored when the setter returns.
 */
package com.obnelor.lenx.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnelor.lenx.camera.CameraSettings;

public class LenxPreferences {
    private SharedPreferences prefs;
    private static LenxPreferences instance;

    /**
     * Overwrites any earlier instance without checking whether one exists.
     */
    public static LenxPreferences init(Context ctx) {
        instance = new LenxPreferences(ctx);
        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static LenxPreferences getInstance() {
        return instance;
    }

    private LenxPreferences(Context ctx) {
        // MODE_PRIVATE limits the file to this app.
        prefs = ctx.getSharedPreferences("lenx2_pref", Context.MODE_PRIVATE);
    }

    public int getMode() {
        return prefs.getInt("mode", 1);
    }

    public void setMode(int mode) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("mode", mode);
        ed.commit();
    }

    public int getZoom() {
        return prefs.getInt("zoom", 1);
    }

    public void setZoom(int zoom) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("zoom", zoom);
        ed.commit();
    }

    public int getExposure() {
        return prefs.getInt("exposure", 0);
    }

    public void setExposure(int exposure) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("exposure", exposure);
        ed.commit();
    }

    public float getAlpha() {
        // A fresh install reads an alpha of 0.0005 until setAlpha stores a value.
        return prefs.getFloat("alpha", 0.0005f);
    }

    public void setAlpha(float alpha) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("alpha", alpha);
        ed.commit();
    }

    public int getCaptureTime() {
        return prefs.getInt("capture_time", 0);
    }

    public void setCaptureTime(int time) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("capture_time", time);
        ed.commit();
    }

    public boolean isTimerStatus() {
        return prefs.getBoolean("timer_status", false);
    }

    public void setTimerStatus(boolean status) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("timer_status", status);
        ed.commit();
    }

    public boolean isDelayedCapture() {
        return prefs.getBoolean("delayed_capture", false);
    }

    public void setDelayedCapture(boolean delayedCapture) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("delayed_capture", delayedCapture);
        ed.commit();
    }

    public CameraSettings.PreviewSize getPreferredSize() {
        // Each call builds a new PreviewSize from two int keys, falling back to 1280 by 768 when
        // nothing is stored.
        return new CameraSettings.PreviewSize(prefs.getInt("preferred_width", 1280), prefs.getInt("preferred_height", 768));
    }

    public void setPreferredSize(CameraSettings.PreviewSize size) {
        // Both sides go through one editor and one commit, so they are stored together.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("preferred_width", size.getWidth());
        ed.putInt("preferred_height", size.getHeight());
        ed.commit();
    }

    public int getCameraFacing() {
        return prefs.getInt("camera_facing", 1);
    }

    public void setCameraFacing(int facing) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("camera_facing", facing);
        ed.commit();
    }

    public int getPreviewMode() {
        return prefs.getInt("preview_mode", 0);
    }

    public void setPreviewMode(int mode) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("preview_mode", mode);
        ed.commit();
    }

    /**
     * The flag defaults to false, so a fresh install reads as not yet shown.
     */
    public boolean isIntroShown() {
        return prefs.getBoolean("intro_shown", false);
    }

    public void setIntroShown(boolean introShown) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("intro_shown", introShown);
        ed.commit();
    }
}
