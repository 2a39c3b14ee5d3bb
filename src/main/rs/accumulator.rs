// Compiled by Android's build into res/raw/accumulator; loaded by com.obnelor.lenx.Accumulator.
#pragma version(1)
#pragma rs java_package_name(com.obnelor.lenx)

// slot 0: the weight of each new frame, set by Accumulator.setAlpha
float alpha;

// slot 0: adds the converted frame, weighted by alpha, into the running picture
void root(const uchar4 *in, uchar4 *out) {
    float4 sum = rsUnpackColor8888(*out) + alpha * rsUnpackColor8888(*in);
    *out = rsPackColorTo8888(clamp(sum, 0.f, 1.f));
}
