/*
 * Filters over a tile alone (call shape A): src and dst are both width x height.
 */
#include "melvoza_image.h"

/* ---- tone curves ---------------------------------------------------------------------------- */

enum { CURVE_STRAIGHT, CURVE_UPPER, CURVE_LOWER };

/*
 * Fills lut[0..255] from control points (xs[k], ys[k]) in rising x: between two points the
 * curve runs straight, bowed up or bowed down; outside them it keeps the end value.
 */
static void build_curve(int *lut, const double *xs, const double *ys, int n, int shape) {
    for (int x = 0; x < 256; x++) {
        double y = x;
        if (n > 0) {
            if (x <= xs[0]) {
                y = ys[0];
            } else if (x >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                int k = 0;
                while (k < n - 2 && x > xs[k + 1]) {
                    k++;
                }
                double span = xs[k + 1] - xs[k];
                double t = span > 0 ? (x - xs[k]) / span : 1.0;
                if (shape == CURVE_UPPER) {
                    t = 1.0 - (1.0 - t) * (1.0 - t);
                } else if (shape == CURVE_LOWER) {
                    t = t * t;
                }
                y = ys[k] + (ys[k + 1] - ys[k]) * t;
            }
        }
        lut[x] = rc(y);
    }
}

/* Reads one channel's control points, jfloat[] or jint[], into doubles. */
static int read_points(JNIEnv *env, jarray xa, jarray ya, int isFloat, double **xs, double **ys) {
    int n = (*env)->GetArrayLength(env, xa);
    int ny = (*env)->GetArrayLength(env, ya);
    if (ny < n) {
        n = ny;
    }
    *xs = malloc(sizeof(double) * (n > 0 ? n : 1));
    *ys = malloc(sizeof(double) * (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) {
        if (isFloat) {
            jfloat x, y;
            (*env)->GetFloatArrayRegion(env, (jfloatArray) xa, i, 1, &x);
            (*env)->GetFloatArrayRegion(env, (jfloatArray) ya, i, 1, &y);
            (*xs)[i] = x;
            (*ys)[i] = y;
        } else {
            jint x, y;
            (*env)->GetIntArrayRegion(env, (jintArray) xa, i, 1, &x);
            (*env)->GetIntArrayRegion(env, (jintArray) ya, i, 1, &y);
            (*xs)[i] = x;
            (*ys)[i] = y;
        }
    }
    return n;
}

static void tone_curves(JNIEnv *env, jintArray srcArray, jintArray dstArray, jint width, jint height,
        jarray rx, jarray ry, jarray gx, jarray gy, jarray bx, jarray by, int isFloat, int shape) {
    int lut[3][256];
    jarray in[3] = { rx, gx, bx };
    jarray out[3] = { ry, gy, by };
    for (int c = 0; c < 3; c++) {
        double *xs, *ys;
        int n = read_points(env, in[c], out[c], isFloat, &xs, &ys);
        build_curve(lut[c], xs, ys, n, shape);
        free(xs);
        free(ys);
    }
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        p.dst[i] = argb(CA(s), lut[0][CR(s)], lut[1][CG(s)], lut[2][CB(s)]);
    }
    pixels_close(&p);
}

/* The caller passes the points as R-in, R-out, G-in, G-out, B-in, B-out. */
NATIVE(toToneCurvesNative)(JNIEnv *env, jclass clazz, jintArray src, jintArray dst, jint width,
        jint height, jfloatArray rx, jfloatArray ry, jfloatArray gx, jfloatArray gy,
        jfloatArray bx, jfloatArray by) {
    tone_curves(env, src, dst, width, height, rx, ry, gx, gy, bx, by, 1, CURVE_STRAIGHT);
}

NATIVE(toToneCurves2StraightNative)(JNIEnv *env, jclass clazz, jintArray src, jintArray dst,
        jint width, jint height, jintArray rx, jintArray ry, jintArray gx, jintArray gy,
        jintArray bx, jintArray by) {
    tone_curves(env, src, dst, width, height, rx, ry, gx, gy, bx, by, 0, CURVE_STRAIGHT);
}

NATIVE(toToneCurves2UpperNative)(JNIEnv *env, jclass clazz, jintArray src, jintArray dst,
        jint width, jint height, jintArray rx, jintArray ry, jintArray gx, jintArray gy,
        jintArray bx, jintArray by) {
    tone_curves(env, src, dst, width, height, rx, ry, gx, gy, bx, by, 0, CURVE_UPPER);
}

NATIVE(toToneCurves2LowerNative)(JNIEnv *env, jclass clazz, jintArray src, jintArray dst,
        jint width, jint height, jintArray rx, jintArray ry, jintArray gx, jintArray gy,
        jintArray bx, jintArray by) {
    tone_curves(env, src, dst, width, height, rx, ry, gx, gy, bx, by, 0, CURVE_LOWER);
}

/* ---- colour --------------------------------------------------------------------------------- */

/* Contrast about mid grey: +100 percent doubles the distance from 128, -100 flattens it. */
NATIVE(toContrastChange)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jdouble percent) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    double k = 1.0 + percent / 100.0;
    if (k < 0) {
        k = 0;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        p.dst[i] = argb(CA(s), rc((CR(s) - 128) * k + 128), rc((CG(s) - 128) * k + 128),
                rc((CB(s) - 128) * k + 128));
    }
    pixels_close(&p);
}

/* Adds an offset to each channel. */
NATIVE(toRgbColorAdjustment)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint red, jint green, jint blue) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        p.dst[i] = argb(CA(s), CR(s) + red, CG(s) + green, CB(s) + blue);
    }
    pixels_close(&p);
}

/* Turns the hue by hue degrees, and scales saturation and brightness. */
NATIVE(toHsvColorAdjustment)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jfloat hue, jfloat saturation, jfloat brightness) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        double r = CR(s) / 255.0, g = CG(s) / 255.0, b = CB(s) / 255.0;
        double max = fmax(r, fmax(g, b)), min = fmin(r, fmin(g, b));
        double d = max - min;
        double h = 0;
        if (d > 0) {
            if (max == r) {
                h = 60.0 * fmod((g - b) / d, 6.0);
            } else if (max == g) {
                h = 60.0 * ((b - r) / d + 2.0);
            } else {
                h = 60.0 * ((r - g) / d + 4.0);
            }
        }
        double sat = max > 0 ? d / max : 0;
        h = fmod(h + hue, 360.0);
        if (h < 0) {
            h += 360.0;
        }
        sat = clampd(sat * saturation, 0, 1);
        double v = clampd(max * brightness, 0, 1);
        double c = v * sat;
        double x = c * (1 - fabs(fmod(h / 60.0, 2.0) - 1));
        double m = v - c;
        double rr, gg, bb;
        switch ((int) (h / 60.0) % 6) {
            case 0: rr = c; gg = x; bb = 0; break;
            case 1: rr = x; gg = c; bb = 0; break;
            case 2: rr = 0; gg = c; bb = x; break;
            case 3: rr = 0; gg = x; bb = c; break;
            case 4: rr = x; gg = 0; bb = c; break;
            default: rr = c; gg = 0; bb = x; break;
        }
        p.dst[i] = argb(CA(s), rc((rr + m) * 255), rc((gg + m) * 255), rc((bb + m) * 255));
    }
    pixels_close(&p);
}

/* Four levels a channel: 0, 85, 170, 255. */
NATIVE(toPosterizeNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        p.dst[i] = argb(CA(s), (CR(s) >> 6) * 85, (CG(s) >> 6) * 85, (CB(s) >> 6) * 85);
    }
    pixels_close(&p);
}

NATIVE(toNegativeNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        p.dst[i] = argb(CA(s), 255 - CR(s), 255 - CG(s), 255 - CB(s));
    }
    pixels_close(&p);
}

/* Channels above level are inverted. */
NATIVE(toSolarizeNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint level) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        int r = CR(s), g = CG(s), b = CB(s);
        p.dst[i] = argb(CA(s), r > level ? 255 - r : r, g > level ? 255 - g : g,
                b > level ? 255 - b : b);
    }
    pixels_close(&p);
}

/*
 * Grey from weights in percent: green greenFactor, blue blueFactor, red the rest; depth (0..100)
 * is how far each pixel goes to that grey.
 */
NATIVE(toMonochromeNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint depth, jint blueFactor, jint greenFactor) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int wg = greenFactor < 0 ? 0 : greenFactor;
    int wb = blueFactor < 0 ? 0 : blueFactor;
    int wr = 100 - wg - wb < 0 ? 0 : 100 - wg - wb;
    int sum = wr + wg + wb;
    double t = clampi(depth, 0, 100) / 100.0;
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        int grey = sum > 0 ? (CR(s) * wr + CG(s) * wg + CB(s) * wb + sum / 2) / sum
                : (CR(s) + CG(s) + CB(s)) / 3;
        p.dst[i] = mix(s, argb(CA(s), grey, grey, grey), t);
    }
    pixels_close(&p);
}

/* Grey lifted by redFactor in red and greenFactor in green; depth (0..100) as in monochrome. */
NATIVE(toSepiaNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint depth, jint redFactor, jint greenFactor) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    double t = clampi(depth, 0, 100) / 100.0;
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        int y = luma(s);
        p.dst[i] = mix(s, argb(CA(s), y + redFactor, y + greenFactor, y), t);
    }
    pixels_close(&p);
}

/* Adds the same random amount in -level..level to the three channels of each pixel. */
NATIVE(toNoiseNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint level) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        int n = random_pm(level);
        p.dst[i] = argb(CA(s), CR(s) + n, CG(s) + n, CB(s) + n);
    }
    pixels_close(&p);
}

/*
 * Samples each channel down to `sampling` levels, dithered by noise in -noise..noise; depth
 * (0..100) is how far each pixel goes to the sampled colour.
 */
NATIVE(toColorSamplingNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint depth, jint noise, jint sampling) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int levels = sampling < 2 ? 2 : (sampling > 256 ? 256 : sampling);
    double step = 255.0 / (levels - 1);
    double t = clampi(depth, 0, 100) / 100.0;
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        int n = random_pm(noise);
        jint q = argb(CA(s), rc(lround(clamp255(CR(s) + n) / step) * step),
                rc(lround(clamp255(CG(s) + n) / step) * step),
                rc(lround(clamp255(CB(s) + n) / step) * step));
        p.dst[i] = mix(s, q, t);
    }
    pixels_close(&p);
}

/*
 * A print look: each channel is scaled by its window (widowBlue/Green/Red), then put through a
 * curve that mixes a straight line (linearRate) with a Gaussian rise of width shadowRange
 * (gauceRate), which darkens the shadows.
 */
NATIVE(toColorprintNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jdouble widowBlue, jdouble widowGreen, jdouble widowRed,
        jdouble shadowRange, jdouble linearRate, jdouble gauceRate) {
    int lut[256];
    double range = shadowRange > 0.01 ? shadowRange : 0.01;
    double total = linearRate + gauceRate;
    for (int c = 0; c < 256; c++) {
        double t = c / 255.0;
        double gauss = 1.0 - exp(-(t * t) / (2 * range * range));
        lut[c] = total > 0 ? rc(255 * (linearRate * t + gauceRate * gauss) / total) : c;
    }
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        p.dst[i] = argb(CA(s), lut[rc(CR(s) * widowRed)], lut[rc(CG(s) * widowGreen)],
                lut[rc(CB(s) * widowBlue)]);
    }
    pixels_close(&p);
}

/*
 * Black or white by the image's mean brightness: the caller passes the image size
 * (imageWidth, imageHeight) and the sums of R, G and B over the whole image.
 */
NATIVE(toBinarizeNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint imageWidth, jint imageHeight, jlong sumR, jlong sumG,
        jlong sumB) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    long count = (long) imageWidth * imageHeight;
    double threshold = count > 0 ? (double) (sumR + sumG + sumB) / count : 383;
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        int v = CR(s) + CG(s) + CB(s) >= threshold ? 255 : 0;
        p.dst[i] = argb(CA(s), v, v, v);
    }
    pixels_close(&p);
}

/*
 * Stretches r + g + b from minRGB..maxRGB (over the whole image, passed by the caller) to
 * 0..765, the same for each channel.
 */
NATIVE(toHistogramStretch)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint minRGB, jint maxRGB) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int range = maxRGB - minRGB;
    for (int i = 0; i < width * height; i++) {
        jint s = p.src[i];
        if (range <= 0) {
            p.dst[i] = s;
        } else {
            p.dst[i] = argb(CA(s), rc((3 * CR(s) - minRGB) * 255.0 / range),
                    rc((3 * CG(s) - minRGB) * 255.0 / range), rc((3 * CB(s) - minRGB) * 255.0 / range));
        }
    }
    pixels_close(&p);
}

/* ---- within the tile's own pixels ----------------------------------------------------------- */

/*
 * Relief from the difference of the lower-right and upper-left neighbours (clamped at the tile
 * edge, as the caller passes no margin): mode 0 gives grey, any other mode keeps colour.
 */
NATIVE(toEmbossNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint mode) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    Area a = area_of(p.src, width, height, 0, 0, 0);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = area_at(&a, x, y, 0, 0);
            jint up = area_at(&a, x, y, -1, -1);
            jint down = area_at(&a, x, y, 1, 1);
            if (mode == 0) {
                int v = 128 + luma(down) - luma(up);
                p.dst[y * width + x] = argb(CA(s), v, v, v);
            } else {
                p.dst[y * width + x] = argb(CA(s), 128 + CR(down) - CR(up),
                        128 + CG(down) - CG(up), 128 + CB(down) - CB(up));
            }
        }
    }
    pixels_close(&p);
}

/*
 * Blocks filled with their mean colour. The caller passes the image size (imageWidth,
 * imageHeight); the block side is a twentieth of its shorter side, at least 2, and the blocks
 * start at the tile's corner.
 */
NATIVE(toMosaicNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint imageWidth, jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int block = (imageWidth < imageHeight ? imageWidth : imageHeight) / 20;
    if (block < 2) {
        block = 2;
    }
    for (int by = 0; by < height; by += block) {
        for (int bx = 0; bx < width; bx += block) {
            int ey = by + block < height ? by + block : height;
            int ex = bx + block < width ? bx + block : width;
            long sr = 0, sg = 0, sb = 0, n = 0;
            for (int y = by; y < ey; y++) {
                for (int x = bx; x < ex; x++) {
                    jint s = p.src[y * width + x];
                    sr += CR(s);
                    sg += CG(s);
                    sb += CB(s);
                    n++;
                }
            }
            int r = (int) ((sr + n / 2) / n), g = (int) ((sg + n / 2) / n), b = (int) ((sb + n / 2) / n);
            for (int y = by; y < ey; y++) {
                for (int x = bx; x < ex; x++) {
                    p.dst[y * width + x] = argb(CA(p.src[y * width + x]), r, g, b);
                }
            }
        }
    }
    pixels_close(&p);
}
