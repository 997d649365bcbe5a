/*
 * Filters that depend on where a pixel lies in the whole image (call shape B): src and dst are
 * the width x height tile, and the caller passes the tile's origin and, for most, the image size,
 * so that the result runs on across tile borders.
 */
#include "melvoza_image.h"

/*
 * Dark corners: brightness falls by correction * d^(2 (type + 1)), d being the distance from the
 * centre (1 at the corners). The caller passes the tile origin and image size.
 */
NATIVE(toBlackCorner)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint type, jdouble correction, jint startX, jint startY,
        jint imageWidth, jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    double power = 2.0 * (type < 0 ? 1 : type + 1);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = p.src[y * width + x];
            double d = corner_distance(startX + x, startY + y, imageWidth, imageHeight);
            double f = clampd(1.0 - correction * pow(d, power), 0, 1);
            p.dst[y * width + x] = argb(CA(s), rc(CR(s) * f), rc(CG(s) * f), rc(CB(s) * f));
        }
    }
    pixels_close(&p);
}

/*
 * Colour halftone on a grid of cells `scale` pixels wide, laid from the image's corner (the
 * caller passes the tile origin): each channel is full where its dot does not reach, and empty
 * inside a dot whose size grows with how dark the channel is.
 */
NATIVE(toColorHalftone)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint startX, jint startY, jfloat scale) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int cell = (int) lround(scale);
    if (cell < 2) {
        cell = 2;
    }
    double maxRadius = cell * 0.7072;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = p.src[y * width + x];
            int X = startX + x, Y = startY + y;
            double dx = X % cell + 0.5 - cell / 2.0;
            double dy = Y % cell + 0.5 - cell / 2.0;
            double dist = sqrt(dx * dx + dy * dy);
            int c[3] = { CR(s), CG(s), CB(s) };
            for (int k = 0; k < 3; k++) {
                c[k] = dist < maxRadius * sqrt(1.0 - c[k] / 255.0) ? 0 : 255;
            }
            p.dst[y * width + x] = argb(CA(s), c[0], c[1], c[2]);
        }
    }
    pixels_close(&p);
}

/*
 * Window blinds: horizontal slats a tenth of the image high, each bright at its top and darker
 * to its bottom. The caller passes the tile's top (startY) and the image height.
 */
NATIVE(toBlindNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint startY, jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    int slat = imageHeight / 10 < 4 ? 4 : imageHeight / 10;
    for (int y = 0; y < height; y++) {
        double f = 1.0 - 0.5 * ((startY + y) % slat) / slat;
        for (int x = 0; x < width; x++) {
            jint s = p.src[y * width + x];
            p.dst[y * width + x] = argb(CA(s), rc(CR(s) * f), rc(CG(s) * f), rc(CB(s) * f));
        }
    }
    pixels_close(&p);
}

/*
 * Fog lying low: pixels go towards pale grey, thin at the top of the image and thick at its
 * bottom. The caller passes the tile's top (startY) and the image height.
 */
NATIVE(toFoggyNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint startY, jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    jint fog = argb(0, 235, 235, 235);
    for (int y = 0; y < height; y++) {
        double t = 0.15 + 0.5 * (startY + y) / (imageHeight > 1 ? imageHeight - 1 : 1);
        for (int x = 0; x < width; x++) {
            p.dst[y * width + x] = mix(p.src[y * width + x], fog, t);
        }
    }
    pixels_close(&p);
}

/*
 * Contrast that is strongest at the centre and weakest at the corners. The caller passes the
 * tile origin and the image size.
 */
NATIVE(toContrastCircleChangeNative)(JNIEnv *env, jclass clazz, jintArray srcArray,
        jintArray dstArray, jint width, jint height, jint startX, jint startY, jint imageWidth,
        jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = p.src[y * width + x];
            double k = 1.4 - 0.8 * corner_distance(startX + x, startY + y, imageWidth, imageHeight);
            p.dst[y * width + x] = argb(CA(s), rc((CR(s) - 128) * k + 128),
                    rc((CG(s) - 128) * k + 128), rc((CB(s) - 128) * k + 128));
        }
    }
    pixels_close(&p);
}

/*
 * Vignette: outside `radius` percent of the way to the corners the picture dims, down to
 * `dimming` percent less at the corners, straight (curve 0) or curved (any other curve). The
 * caller passes the tile origin and the image size after these three.
 */
NATIVE(toVignetteNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint radius, jint dimming, jint curve, jint startX, jint startY,
        jint imageWidth, jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    double r = clampi(radius, 0, 99) / 100.0;
    double dim = clampi(dimming, 0, 100) / 100.0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = p.src[y * width + x];
            double d = corner_distance(startX + x, startY + y, imageWidth, imageHeight);
            double t = clampd((d - r) / (1.0 - r), 0, 1);
            if (curve != 0) {
                t = t * t;
            }
            double f = 1.0 - dim * t;
            p.dst[y * width + x] = argb(CA(s), rc(CR(s) * f), rc(CG(s) * f), rc(CB(s) * f));
        }
    }
    pixels_close(&p);
}

/*
 * A light shining on the picture: mode places it (0 centre, 1 upper left, 2 upper right, else
 * upper middle); it reaches `range` percent of the longer side and brightens by up to `depth`;
 * a small core `smallCircle` percent of that adds `smallValue` more. Brightening stops
 * `smallCut` below white. The caller passes the tile origin and the image size after these six.
 */
NATIVE(toLightNative)(JNIEnv *env, jclass clazz, jintArray srcArray, jintArray dstArray,
        jint width, jint height, jint mode, jint range, jint depth, jint smallCircle,
        jint smallValue, jint smallCut, jint startX, jint startY, jint imageWidth,
        jint imageHeight) {
    Pixels p;
    if (!pixels_open(&p, env, srcArray, dstArray)) {
        return;
    }
    double cx = imageWidth / 2.0, cy = imageHeight / 4.0;
    if (mode == 0) {
        cy = imageHeight / 2.0;
    } else if (mode == 1) {
        cx = imageWidth / 4.0;
    } else if (mode == 2) {
        cx = imageWidth * 3 / 4.0;
    }
    double reach = (imageWidth > imageHeight ? imageWidth : imageHeight) * range / 100.0;
    if (reach < 1) {
        reach = 1;
    }
    double core = reach * smallCircle / 100.0;
    int top = 255 - clampi(smallCut, 0, 255);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint s = p.src[y * width + x];
            double dx = startX + x + 0.5 - cx, dy = startY + y + 0.5 - cy;
            double d = sqrt(dx * dx + dy * dy);
            double t = d < reach ? 1.0 - d / reach : 0;
            int add = (int) lround(depth * t * t) + (d < core ? smallValue : 0);
            int c[3] = { CR(s), CG(s), CB(s) };
            for (int k = 0; k < 3; k++) {
                int v = c[k] + add;
                int cap = c[k] > top ? c[k] : top;
                c[k] = v > cap ? cap : v;
            }
            p.dst[y * width + x] = argb(CA(s), c[0], c[1], c[2]);
        }
    }
    pixels_close(&p);
}
