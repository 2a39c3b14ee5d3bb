/*
 * Plain holder for what a camera reports once it is open: exposure compensation range, zoom limit,
 * the chosen and default preview sizes, every supported size, and which camera the values came
 * from. LegacyCameraApi fills one in openCamera(int) and passes it to the listener's
 * onSettingsReady. getSizeLabels turns the supported sizes into display labels in list order.
 */
package com.obnelor.lenx.camera;

import java.util.ArrayList;
import java.util.List;

public class CameraSettings {

    /**
     * These bounds are compensation steps from the camera, stored as float although
     * LegacyCameraApi passes ints.
     */
    private float minExposure;
    private float maxExposure;
    private boolean exposureSupported;
    private PreviewSize defaultSize;
    private PreviewSize previewSize;

    private int maxZoom;
    private boolean zoomSupported;

    private List<PreviewSize> supportedSizes;
    /**
     * Holds the facing value LegacyCameraApi stores (0 or 1), which is not necessarily the
     * hardware camera id.
     */
    private int cameraId;

    public float getMinExposure() {
        return minExposure;
    }

    public void setMinExposure(float minExposure) {
        this.minExposure = minExposure;
    }

    public float getMaxExposure() {
        return maxExposure;
    }

    public void setMaxExposure(float maxExposure) {
        this.maxExposure = maxExposure;
    }

    public boolean isExposureSupported() {
        return exposureSupported;
    }

    public void setExposureSupported(boolean exposureSupported) {
        this.exposureSupported = exposureSupported;
    }

    public void setPreviewSize(PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    public PreviewSize getPreviewSize() {
        return previewSize;
    }

    public void setDefaultSize(PreviewSize defaultSize) {
        this.defaultSize = defaultSize;
    }

    public PreviewSize getDefaultSize() {
        return defaultSize;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    public void setZoomSupported(boolean zoomSupported) {
        this.zoomSupported = zoomSupported;
    }

    public List<PreviewSize> getSupportedSizes() {
        return supportedSizes;
    }

    public void setSupportedSizes(List<PreviewSize> supportedSizes) {
        this.supportedSizes = supportedSizes;
    }

    /**
     * Labels keep the order of supportedSizes, for example "1280 x 720". The result is null when
     * no list was set and an empty array for an empty list.
     */
    public CharSequence[] getSizeLabels() {
        if (supportedSizes == null) return null;

        List<CharSequence> l = new ArrayList<>();
        for (PreviewSize size: supportedSizes) {
            l.add(size.getLabel());
        }
        return l.toArray(new CharSequence[l.size()]);
    }

    /**
     * A width and height pair; selected marks the size the camera was using when the list was
     * built.
     */
    public static class PreviewSize {
        private int width;
        private int height;
        private boolean selected = false;

        public PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public PreviewSize(int width, int height, boolean selected) {
            this.width = width;
            this.height = height;
            this.selected = selected;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public CharSequence getLabel() {
            return String.valueOf(width) + " x " + String.valueOf(height);
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
