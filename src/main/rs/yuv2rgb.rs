// Compiled by Android's build into res/raw/yuv2rgb; loaded by processing.YuvToRgbScript.
#pragma version(1)
#pragma rs java_package_name(com.obnelor.lenx.processing)

// slot 0: the NV21 frame, bound by YuvToRgbScript.setInput
rs_allocation inYuv;

// slot 1 (slot 0 is the absent root): converts each pixel of the bound frame to RGBA
uchar4 RS_KERNEL yuv2rgb(uint32_t x, uint32_t y) {
    uchar yValue = rsGetElementAtYuv_uchar_Y(inYuv, x, y);
    uchar uValue = rsGetElementAtYuv_uchar_U(inYuv, x, y);
    uchar vValue = rsGetElementAtYuv_uchar_V(inYuv, x, y);
    return rsYuvToRGBA_uchar4(yValue, uValue, vValue);
}
