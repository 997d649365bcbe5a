/*
 * Filters that read a neighbourhood (call shape C). The caller reads a padded area of
 * areaWidth x areaHeight from a copy of the image taken before the step: a margin is added on
 * each side of the tile that has a neighbouring tile, so the tile starts at (margin, margin)
 * inside it unless it lies on the image's left or top edge. dst is the width x height tile.
 * After them come the tile origin (startX, startY) and the image size.
 */
#include "melvoza_image.h"

/* Mean of the square of radius `radius`. */
NATIVE(toBlurNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight, jint radius) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int r = radius < 0 ? 0 : radius;
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, r);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            p.dst[y * width + x] = area_box_mean(&a, x, y, r);
        }
    }
    pixels_close(&p);
}

/* 3x3 sharpen (margin 1): each channel moves away from its neighbourhood mean by power percent. */
NATIVE(toSharpenNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight, jint power) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, 1);
    double k = power / 100.0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = area_at(&a, x, y, 0, 0);
            jint m = area_box_mean(&a, x, y, 1);
            p.dst[y * width + x] = argb(CA(s), rc(CR(s) + (CR(s) - CR(m)) * k),
                    rc(CG(s) + (CG(s) - CG(m)) * k), rc(CB(s) + (CB(s) - CB(m)) * k));
        }
    }
    pixels_close(&p);
}

/*
 * Print art (margin 2): the brightness of the area goes into `work`; where it changes by more
 * than `edge` across 5 pixels the ink is black, elsewhere each channel is printed in `levels`
 * tones, taken `blackWhite` (0..1) towards grey, lit by `bright` and grained by a diagonal paper
 * texture of strength `texture` (0..1).
 */
NATIVE(toPrintartNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight, jintArray workArray, jint edge, jint levels,
        jdouble blackWhite, jdouble bright, jdouble texture) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    jint *work = (*env)->GetIntArrayElements(env, workArray, NULL);
    if (work == NULL) {
        pixels_close(&p);
        return;
    }
    for (int i = 0; i < areaWidth * areaHeight; i++) {
        work[i] = luma(p.src[i]);
    }
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, 2);
    Area w = area_of(work, areaWidth, areaHeight, startX, startY, 2);
    int n = levels < 2 ? 2 : (levels > 256 ? 256 : levels);
    double step = 255.0 / (n - 1);
    double grey = clampd(blackWhite, 0, 1);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = area_at(&a, x, y, 0, 0);
            int gx = area_at(&w, x, y, 2, 0) - area_at(&w, x, y, -2, 0);
            int gy = area_at(&w, x, y, 0, 2) - area_at(&w, x, y, 0, -2);
            if (abs(gx) + abs(gy) > edge) {
                p.dst[y * width + x] = argb(CA(s), 0, 0, 0);
                continue;
            }
            int l = luma(s);
            double grain = ((startX + x + startY + y) % 4 == 0) ? -48.0 * texture : 0;
            int c[3] = { CR(s), CG(s), CB(s) };
            for (int k = 0; k < 3; k++) {
                double v = lround(c[k] / step) * step;
                v = v + (l - v) * grey;
                c[k] = rc(v * bright + grain);
            }
            p.dst[y * width + x] = argb(CA(s), c[0], c[1], c[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, workArray, work, 0);
    pixels_close(&p);
}

/* Edges (margin 2): the 5x5 Sobel gradient of each channel, black where the picture is flat. */
NATIVE(toJealousSobel)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight) {
    static const int smooth[5] = { 1, 4, 6, 4, 1 };
    static const int diff[5] = { -1, -2, 0, 2, 1 };
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, 2);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            long gx[3] = { 0, 0, 0 }, gy[3] = { 0, 0, 0 };
            for (int j = 0; j < 5; j++) {
                for (int i = 0; i < 5; i++) {
                    jint q = area_at(&a, x, y, i - 2, j - 2);
                    int c[3] = { CR(q), CG(q), CB(q) };
                    for (int k = 0; k < 3; k++) {
                        gx[k] += (long) diff[i] * smooth[j] * c[k];
                        gy[k] += (long) smooth[i] * diff[j] * c[k];
                    }
                }
            }
            int out[3];
            for (int k = 0; k < 3; k++) {
                out[k] = rc(sqrt((double) gx[k] * gx[k] + (double) gy[k] * gy[k]) / 48.0);
            }
            p.dst[y * width + x] = argb(CA(area_at(&a, x, y, 0, 0)), out[0], out[1], out[2]);
        }
    }
    pixels_close(&p);
}

/*
 * Oil paint (margin radius): in the square of radius `radius` the pixels are sorted into
 * `levels` brightness bins, and the pixel takes the mean colour of the fullest bin.
 */
NATIVE(toOilify)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight, jint radius, jint levels) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int r = radius < 0 ? 0 : radius;
    int n = levels < 1 ? 1 : (levels > 256 ? 256 : levels);
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, r);
    int count[256];
    long sr[256], sg[256], sb[256];
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            for (int b = 0; b < n; b++) {
                count[b] = 0;
                sr[b] = sg[b] = sb[b] = 0;
            }
            int best = 0;
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    jint q = area_at(&a, x, y, dx, dy);
                    int b = luma(q) * n / 256;
                    count[b]++;
                    sr[b] += CR(q);
                    sg[b] += CG(q);
                    sb[b] += CB(q);
                    if (count[b] > count[best]) {
                        best = b;
                    }
                }
            }
            long c = count[best];
            p.dst[y * width + x] = argb(CA(area_at(&a, x, y, 0, 0)), (int) (sr[best] / c),
                    (int) (sg[best] / c), (int) (sb[best] / c));
        }
    }
    pixels_close(&p);
}

/* Mean of the disc of radius r around (x, y). */
static jint disc_mean(const Area *a, int x, int y, int r) {
    long sr = 0, sg = 0, sb = 0, n = 0;
    for (int dy = -r; dy <= r; dy++) {
        for (int dx = -r; dx <= r; dx++) {
            if (dx * dx + dy * dy > r * r) {
                continue;
            }
            jint q = area_at(a, x, y, dx, dy);
            sr += CR(q);
            sg += CG(q);
            sb += CB(q);
            n++;
        }
    }
    return argb(CA(area_at(a, x, y, 0, 0)), (int) ((sr + n / 2) / n), (int) ((sg + n / 2) / n),
            (int) ((sb + n / 2) / n));
}

/* How far (X, Y) lies outside the sharp circle of `rate` (1 = half the shorter side), 0..1. */
static double outside_circle(int X, int Y, int W, int H, double rate) {
    double half = (W < H ? W : H) / 2.0;
    double dx = X + 0.5 - W / 2.0, dy = Y + 0.5 - H / 2.0;
    double d = sqrt(dx * dx + dy * dy) / (half > 0 ? half : 1);
    if (d <= rate) {
        return 0;
    }
    return rate >= 1.0 ? 1.0 : clampd((d - rate) / (1.0 - rate), 0, 1);
}

/* How far (X, Y) lies outside the sharp central box of `rate` (1 = the whole image), 0..1. */
static double outside_box(int X, int Y, int W, int H, double rate) {
    double ex = fabs(X + 0.5 - W / 2.0) / (W / 2.0);
    double ey = fabs(Y + 0.5 - H / 2.0) / (H / 2.0);
    double e = ex > ey ? ex : ey;
    if (e <= rate) {
        return 0;
    }
    return rate >= 1.0 ? 1.0 : clampd((e - rate) / (1.0 - rate), 0, 1);
}

/*
 * Circle blur (margin radius): outside a sharp circle about the image centre, `rate` of half the
 * shorter side, pixels take the mean of the disc of radius `radius`; gradually, the disc grows
 * from nothing at the circle to `radius` at the edge.
 */
static void circle_blur(JNIEnv *env, jintArray srcArray, jintArray dstArray, jint areaWidth,
        jint areaHeight, jint width, jint height, jint startX, jint startY, jint imageWidth,
        jint imageHeight, jint radius, jdouble rate, int gradually) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int r = radius < 0 ? 0 : radius;
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, r);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            double t = outside_circle(startX + x, startY + y, imageWidth, imageHeight, rate);
            int rr = t <= 0 ? 0 : (gradually ? (int) lround(r * t) : r);
            p.dst[y * width + x] = rr > 0 ? disc_mean(&a, x, y, rr) : area_at(&a, x, y, 0, 0);
        }
    }
    pixels_close(&p);
}

NATIVE(toCircleBlurNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight, jint radius, jdouble rate) {
    circle_blur(env, srcArray, dstArray, areaWidth, areaHeight, width, height, startX, startY,
            imageWidth, imageHeight, radius, rate, 0);
}

NATIVE(toCircleBlurGraduallyNative)(JNIEnv *env, jclass clazz, jintArray srcArray,
        jintArray dstArray, jint areaWidth, jint areaHeight, jint width, jint height,
        jint startX, jint startY, jint imageWidth, jint imageHeight, jint radius, jdouble rate) {
    circle_blur(env, srcArray, dstArray, areaWidth, areaHeight, width, height, startX, startY,
            imageWidth, imageHeight, radius, rate, 1);
}

/*
 * Box blur (margin radius): outside a sharp central box, `rate` of the image, pixels go
 * `power` (0..1) of the way to the mean of the square of radius `radius`; gradually, that share
 * grows from nothing at the box to `power` at the edge.
 */
static void box_blur(JNIEnv *env, jintArray srcArray, jintArray dstArray, jint areaWidth,
        jint areaHeight, jint width, jint height, jint startX, jint startY, jint imageWidth,
        jint imageHeight, jint radius, jdouble power, jdouble rate, int gradually) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int r = radius < 0 ? 0 : radius;
    Area a = area_of(p.src, areaWidth, areaHeight, startX, startY, r);
    double k = clampd(power, 0, 1);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = area_at(&a, x, y, 0, 0);
            double t = outside_box(startX + x, startY + y, imageWidth, imageHeight, rate);
            double share = t <= 0 ? 0 : (gradually ? k * t : k);
            p.dst[y * width + x] = share > 0 ? mix(s, area_box_mean(&a, x, y, r), share) : s;
        }
    }
    pixels_close(&p);
}

NATIVE(toBoxBlurNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint areaWidth, jint areaHeight, jint width, jint height, jint startX, jint startY,
        jint imageWidth, jint imageHeight, jint radius, jdouble power, jdouble rate) {
    box_blur(env, srcArray, dstArray, areaWidth, areaHeight, width, height, startX, startY,
            imageWidth, imageHeight, radius, power, rate, 0);
}

NATIVE(toBoxBlurGraduallyNative)(JNIEnv *env, jclass clazz, jintArray srcArray,
        jintArray dstArray, jint areaWidth, jint areaHeight, jint width, jint height,
        jint startX, jint startY, jint imageWidth, jint imageHeight, jint radius, jdouble power,
        jdouble rate) {
    box_blur(env, srcArray, dstArray, areaWidth, areaHeight, width, height, startX, startY,
            imageWidth, imageHeight, radius, power, rate, 1);
}
