/*
 * Holds one frame's NV21 bytes and a lazily created float buffer of three values per pixel, which
 * processors reuse between calls.
 */
package com.obnelor.lenx.processing;

public class FrameBuffer {
    private float[] rgbFloats;
    private byte[] yuvData;
    private int width;
    private int height;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float[] getRgbFloats() {
        // Allocated on first use, e.g. 640x480 gives 921600 floats; the same array is then
        // returned until clear drops it.
        if (rgbFloats == null) {
            rgbFloats = new float[width * height * 3];
        }

        return rgbFloats;
    }

    public byte[] getYuvData() {
        return yuvData;
    }

    public void setYuvData(byte[] yuvData) {
        this.yuvData = yuvData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void clear() {
        rgbFloats = null;
        yuvData = null;
    }
}
