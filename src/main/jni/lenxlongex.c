/*
 * LenxLongEx: the native half of OpenCVImageProcessingAPI (accumulate, convertScale,
 * convertScale2) and of DisplayActivity (approxExposure).
 */
#include <jni.h>

static int clampByte(float value) {
    return value < 0.f ? 0 : (value > 255.f ? 255 : (int) value);
}

/*
 * Adds an NV21 frame (width*height luma, then interleaved V/U at half resolution), converted to
 * RGB with BT.601, into the frame's float buffer (three floats per pixel), weighted by alpha.
 */
JNIEXPORT jboolean JNICALL Java_com_obnelor_lenx_processing_OpenCVImageProcessingAPI_accumulate(
        JNIEnv *env, jobject thiz, jint width, jint height, jbyteArray data, jfloatArray bufferData,
        jdouble alpha) {
    jbyte *yuv = (*env)->GetByteArrayElements(env, data, NULL);
    jfloat *rgb = (*env)->GetFloatArrayElements(env, bufferData, NULL);
    float weight = (float) alpha;

    for (int y = 0; y < height; y++) {
        const unsigned char *vu = (const unsigned char *) yuv + width * height + (y / 2) * width;
        for (int x = 0; x < width; x++) {
            float luma = (float) ((unsigned char) yuv[y * width + x]);
            float v = (float) vu[(x / 2) * 2] - 128.f;
            float u = (float) vu[(x / 2) * 2 + 1] - 128.f;
            jfloat *pixel = rgb + (y * width + x) * 3;
            pixel[0] += weight * clampByte(luma + 1.402f * v + 0.5f);
            pixel[1] += weight * clampByte(luma - 0.344136f * u - 0.714136f * v + 0.5f);
            pixel[2] += weight * clampByte(luma + 1.772f * u + 0.5f);
        }
    }

    (*env)->ReleaseFloatArrayElements(env, bufferData, rgb, 0);
    (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
    return JNI_TRUE;
}

/* The factor that brings the brightest value of the buffer to 255; 0 for an all-black buffer. */
static float brightestScale(const jfloat *in, int count) {
    float brightest = 0.f;
    for (int i = 0; i < count; i++) {
        if (in[i] > brightest) brightest = in[i];
    }
    return brightest > 0.f ? 255.f / brightest : 0.f;
}

/* Turns the accumulated floats into opaque ARGB pixels, scaled so the brightest value is 255. */
JNIEXPORT jboolean JNICALL Java_com_obnelor_lenx_processing_OpenCVImageProcessingAPI_convertScale(
        JNIEnv *env, jobject thiz, jint width, jint height, jfloatArray inData, jintArray outData) {
    jfloat *in = (*env)->GetFloatArrayElements(env, inData, NULL);
    jint *out = (*env)->GetIntArrayElements(env, outData, NULL);
    float scale = brightestScale(in, width * height * 3);

    for (int i = 0; i < width * height; i++) {
        const jfloat *pixel = in + i * 3;
        out[i] = (jint) (0xFF000000u | (clampByte(pixel[0] * scale + 0.5f) << 16)
                | (clampByte(pixel[1] * scale + 0.5f) << 8) | clampByte(pixel[2] * scale + 0.5f));
    }

    (*env)->ReleaseIntArrayElements(env, outData, out, 0);
    (*env)->ReleaseFloatArrayElements(env, inData, in, JNI_ABORT);
    return JNI_TRUE;
}

/*
 * The same picture by a quicker route: no value can pass 255 after the scaling, so each channel
 * is truncated without rounding or clamping.
 */
JNIEXPORT jboolean JNICALL Java_com_obnelor_lenx_processing_OpenCVImageProcessingAPI_convertScale2(
        JNIEnv *env, jobject thiz, jint width, jint height, jfloatArray inData, jintArray outData) {
    jfloat *in = (*env)->GetFloatArrayElements(env, inData, NULL);
    jint *out = (*env)->GetIntArrayElements(env, outData, NULL);
    float scale = brightestScale(in, width * height * 3);
    const jfloat *pixel = in;

    for (int i = 0; i < width * height; i++, pixel += 3) {
        out[i] = (jint) (0xFF000000u | ((unsigned) (pixel[0] * scale) << 16)
                | ((unsigned) (pixel[1] * scale) << 8) | (unsigned) (pixel[2] * scale));
    }

    (*env)->ReleaseIntArrayElements(env, outData, out, 0);
    (*env)->ReleaseFloatArrayElements(env, inData, in, JNI_ABORT);
    return JNI_TRUE;
}

/*
 * Approximates, from one picture, the exposure that exposureTime frames accumulated at weight
 * alpha would give: each colour channel times alpha * exposureTime, clipped to 255. The alpha
 * channel is kept.
 */
JNIEXPORT jboolean JNICALL Java_com_obnelor_lenx_preview_DisplayActivity_approxExposure(
        JNIEnv *env, jobject thiz, jint w, jint h, jintArray pixels, jdouble alpha,
        jint exposureTime) {
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    float gain = (float) (alpha * exposureTime);

    for (int i = 0; i < w * h; i++) {
        unsigned int color = (unsigned int) argb[i];
        argb[i] = (jint) ((color & 0xFF000000u)
                | (clampByte(((color >> 16) & 0xFF) * gain + 0.5f) << 16)
                | (clampByte(((color >> 8) & 0xFF) * gain + 0.5f) << 8)
                | clampByte((color & 0xFF) * gain + 0.5f));
    }

    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    return JNI_TRUE;
}
