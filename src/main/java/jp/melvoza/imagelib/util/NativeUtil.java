package jp.melvoza.imagelib.util;

/**
 * Java bindings for image filters implemented in the MelvozaImage native library. Each filter reads
 * srcArray and writes its result into dstArray, for an image of width by height.
 */
final class NativeUtil {


    static {
        // This runs when the class is first used. If the library cannot be loaded, that first use
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("MelvozaImage");
    }


    public static native void toBinarizeNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int threshold,
                                        int startPercent, long destR, long destG, long destB);


    public static native void toContrastChange(int[] srcArray, int[] dstArray, int width, int height,
                                        double percent);


    public static native void toHsvColorAdjustment(int[] srcArray, int[] dstArray, int width, int height,
                                        float hue, float saturation, float brightness);


    public static native void toRgbColorAdjustment(int[] srcArray, int[] dstArray, int width, int height,
                                        int red, int green, int blue);

    /**
     * The Lower, Straight and Upper tone-curve variants share one signature: input and output
     * control values for each channel.
     */
    public static native void toToneCurves2LowerNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int[] red, int[] green, int[] blue,
                                        int[] redDst, int[] greenDst, int[] blueDst);


    public static native void toToneCurves2StraightNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int[] red, int[] green, int[] blue,
                                        int[] redDst, int[] greenDst, int[] blueDst);


    public static native void toToneCurves2UpperNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int[] red, int[] green, int[] blue,
                                        int[] redDst, int[] greenDst, int[] blueDst);


    /**
     * The float version of the tone-curve call takes float control values instead of ints.
     */
    public static native void toToneCurvesNative(int[] srcArray, int[] dstArray, int width, int height,
                                        float[] red, float[] green, float[] blue,
                                        float[] redDst, float[] greenDst, float[] blueDst);


    public static native void toColorprintNative(int[] srcArray, int[] dstArray, int width, int height,
                                        double widowBlue, double widowGreen, double widowRed,
                                        double shadowRange, double linearRate, double gauceRate);


    public static native void toFoggyNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int mode, int random);


    public static native void toHistogramStretch(int[] srcArray, int[] dstArray, int width, int height, int tryCount, int multiple);


    public static native void toMosaicNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int blockSize, int outlineWidth);


    public static native void toVignetteNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int sideLength, int radius,
                                        int centerX, int centerY,
                                        int dimming, int curveType,
                                        int vignetteMode);


    public static native void toColorHalftone(int[] array, int[] dstArray, int width, int height, int use_saucer, int use_color_trans, float scale);


    public static native void toSepiaNative(int[] scrArray, int[] dstArray, int width, int height,
                                        int depth, int redFactor, int greenFactor);


    public static native void toMonochromeNative(int[] scrArray, int[] dstArray, int width, int height,
                                        int depth, int blueFactor, int greenFactor);


    public static native void toOilify(int[] srcArray, int[] dstArray, int width, int height,
                                        int effectSize, int levels, int R,
                                        int startX, int startY, int centerX, int centerY, int mode);


    public static native void toSharpenNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int threshold, int sharpenPower, int maskA, int maskB, int maskC, int maskD,
                                        int maskE);


    public static native void toEmbossNative(int[] srcArray, int[] dstArray, int width, int height, int mode);


    public static native void toJealousSobel(int[] srcArray, int[] dstArray, int width, int height,
                                        int mode, int MaskA, int MaskB, int MaskC, int MaskD, int MaskE);


    /**
     * The gradual and circle blur variants take the same box, centre and circle parameters.
     */
    public static native void toBoxBlurNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int xBoxSize, int yBoxSize, int centerX, int centerY, int isCircle, int gradually,
                                        int isCircleRate, double blurPower, double blurRate);

    public static native void toBoxBlurGraduallyNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int xBoxSize, int yBoxSize, int centerX, int centerY, int isCircle, int gradually,
                                        int isCircleRate, double blurPower, double blurRate);

    public static native void toCircleBlurNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int xBoxSize, int yBoxSize, int centerX, int centerY, int isCircle, int gradually,
                                        int isCircleRate, double blurPower);

    public static native void toCircleBlurGraduallyNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int xBoxSize, int yBoxSize, int centerX, int centerY, int isCircle, int gradually,
                                        int isCircleRate, double blurPower);

    public static native void toBlindNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int blindCount, int strength);
    public static native void toPosterizeNative(int[] srcArray, int[] dstArray, int width, int height);

    public static native void toNegativeNative(int[] srcArray, int[] dstArray, int width, int height);

    public static native void toSolarizeNative(int[] srcArray, int[] dstArray, int width, int height, int level);

    public static native void toContrastCircleChangeNative(int[] srcArray, int[] dstArray, int width, int height,
                                            int centerX, int centerY, int radius, int change);

    public static native void toNoiseNative(int[] srcArray, int[] dstArray, int width, int height, int level);

    public static native void toBlackCorner(int[] srcArray, int[] dstArray, int width, int height,
                                            int type, double correctionX, int brightness, int centerX, int centerY,
                                            int radius);

    public static native void toPrintartNative(int[] srcArray, int[] dstArray, int width, int height,
                                            int red, int green, int blue,
                                            int negaPosi, int nega, int posi,
                                            int[] window, int changeRate, int changePeriod,
                                            double blackWhite, double bright, double texture);

    public static native void toLightNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int mode, int range, int depth,
                                        int smallCircle, int smallValue, int smallCut, int smallProx,
                                        int largeCircle, int largeValue, int largeUpperCut);

    public static native void toColorSamplingNative(int[] srcArray, int[] dstArray, int width, int height,
                                            int depth, int noise, int sampling);

    public static native void toBlurNative(int[] srcArray, int[] dstArray, int width, int height,
                                            int depth, int screenDepth, int red, int green,
                                            int blue, int topBlur, int bottomBlur);

    /**
     * Only static native methods, so no instances.
     */
    private NativeUtil() {
        // NOP
    }
}
