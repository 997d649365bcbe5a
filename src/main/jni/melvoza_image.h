/*
 * Shared helpers of the MelvozaImage filters (jp.melvoza.imagelib.util.NativeUtil).
 *
 * Pixels are ARGB ints 0xAARRGGBB. Every filter keeps each pixel's alpha and writes every pixel of
 * dst, because ImageEffectUtil reuses dst from tile to tile.
 */
#ifndef MELVOZA_IMAGE_H
#define MELVOZA_IMAGE_H

#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define NATIVE(name) JNIEXPORT void JNICALL Java_jp_melvoza_imagelib_util_NativeUtil_##name

#define CA(p) ((int) (((unsigned int) (p)) >> 24))
#define CR(p) (((p) >> 16) & 0xff)
#define CG(p) (((p) >> 8) & 0xff)
#define CB(p) ((p) & 0xff)

static inline int clamp255(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static inline int clampi(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

static inline double clampd(double v, double lo, double hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

static inline jint argb(int a, int r, int g, int b) {
    return (jint) (((unsigned int) a << 24) | ((unsigned int) clamp255(r) << 16)
            | ((unsigned int) clamp255(g) << 8) | (unsigned int) clamp255(b));
}

/* Rounded channel from a double. */
static inline int rc(double v) {
    return clamp255((int) lround(v));
}

/* Luminance 0..255 of a pixel. */
static inline int luma(jint p) {
    return (CR(p) * 299 + CG(p) * 587 + CB(p) * 114 + 500) / 1000;
}

/* A small random generator for noise; races between threads only change the noise. */
static inline unsigned int next_random(void) {
    static unsigned int state = 2463534242u;
    unsigned int x = state;
    x ^= x << 13;
    x ^= x >> 17;
    x ^= x << 5;
    state = x;
    return x;
}

/* A random int in -level..level. */
static inline int random_pm(int level) {
    if (level <= 0) {
        return 0;
    }
    return (int) (next_random() % (unsigned int) (2 * level + 1)) - level;
}

/* The src and dst arrays of one call, pinned while the filter runs. */
typedef struct {
    JNIEnv *env;
    jintArray srcArray;
    jintArray dstArray;
    jint *src;
    jint *dst;
} Pixels;

static inline int pixels_open(Pixels *p, JNIEnv *env, jintArray srcArray, jintArray dstArray) {
    p->env = env;
    p->srcArray = srcArray;
    p->dstArray = dstArray;
    p->src = (*env)->GetIntArrayElements(env, srcArray, NULL);
    p->dst = p->src == NULL ? NULL : (*env)->GetIntArrayElements(env, dstArray, NULL);
    if (p->dst == NULL) {
        if (p->src != NULL) {
            (*env)->ReleaseIntArrayElements(env, srcArray, p->src, JNI_ABORT);
        }
        return 0;
    }
    return 1;
}

static inline void pixels_close(Pixels *p) {
    (*p->env)->ReleaseIntArrayElements(p->env, p->srcArray, p->src, JNI_ABORT);
    (*p->env)->ReleaseIntArrayElements(p->env, p->dstArray, p->dst, 0);
}

/*
 * A padded read area (call shape C): src is sw x sh, the tile starts at (ox, oy) inside it.
 * Reads past the area are clamped to its edge, which is the image edge there.
 */
typedef struct {
    const jint *src;
    int sw;
    int sh;
    int ox;
    int oy;
} Area;

static inline Area area_of(const jint *src, int sw, int sh, int startX, int startY, int margin) {
    Area a;
    a.src = src;
    a.sw = sw;
    a.sh = sh;
    a.ox = startX > 0 ? margin : 0;
    a.oy = startY > 0 ? margin : 0;
    return a;
}

/* The pixel at (x, y) of the tile, plus (dx, dy). */
static inline jint area_at(const Area *a, int x, int y, int dx, int dy) {
    int sx = clampi(a->ox + x + dx, 0, a->sw - 1);
    int sy = clampi(a->oy + y + dy, 0, a->sh - 1);
    return a->src[sy * a->sw + sx];
}

/* The mean colour of the square of radius r around (x, y), alpha of the centre. */
static inline jint area_box_mean(const Area *a, int x, int y, int r) {
    long sr = 0, sg = 0, sb = 0, n = 0;
    for (int dy = -r; dy <= r; dy++) {
        for (int dx = -r; dx <= r; dx++) {
            jint p = area_at(a, x, y, dx, dy);
            sr += CR(p);
            sg += CG(p);
            sb += CB(p);
            n++;
        }
    }
    return argb(CA(area_at(a, x, y, 0, 0)), (int) ((sr + n / 2) / n), (int) ((sg + n / 2) / n),
            (int) ((sb + n / 2) / n));
}

/* Mixes two pixels: t = 0 gives p, t = 1 gives q; alpha of p. */
static inline jint mix(jint p, jint q, double t) {
    return argb(CA(p), rc(CR(p) + (CR(q) - CR(p)) * t), rc(CG(p) + (CG(q) - CG(p)) * t),
            rc(CB(p) + (CB(q) - CB(p)) * t));
}

/* Distance of absolute pixel (X, Y) from the image centre, 1 at the corners. */
static inline double corner_distance(int X, int Y, int W, int H) {
    double dx = (X + 0.5 - W / 2.0) / (W / 2.0);
    double dy = (Y + 0.5 - H / 2.0) / (H / 2.0);
    return sqrt((dx * dx + dy * dy) / 2.0);
}

#endif
