/*
 * Binds static native image filters to Java and loads their library once, when the class is first
 * initialised. No filter has a Java body, so each argument goes straight to the native side with
 * no checks here. The caller supplies the arrays, the tile size and any position or image size the
 * signature asks for. Many parameters are plain ints in long runs, so the compiler cannot catch
 * two swapped arguments; the order in each signature is the only contract visible from Java.
 */
package jp.melvoza.imagelib.util;

/**
 * Java bindings for image filters implemented in the MelvozaImage native library. Each filter reads
 * srcArray and writes its result into dstArray, for a tile of width by height.
 */
final class NativeUtil {


    static {
        // Runs before the first native call; if the library is missing, System.loadLibrary throws
        // UnsatisfiedLinkError, the class fails to initialise, and later uses throw
        // NoClassDefFoundError.
        System.loadLibrary("MelvozaImage");
    }


    /**
     * Takes the full image size and three long values named per channel alongside the tile size;
     * these are the only long parameters in the class.
     */
    public static native void toBinarizeNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int imageWidth,
                                        int imageHeight, long sumR, long sumG, long sumB);


    /**
     * percent is a double passed through unchanged; the Java side does not check its range.
     */
    public static native void toContrastChange(int[] srcArray, int[] dstArray, int width, int height,
                                        double percent);


    /**
     * HSV and RGB adjustment differ in their types: three floats here, three ints in
     * toRgbColorAdjustment.
     */
    public static native void toHsvColorAdjustment(int[] srcArray, int[] dstArray, int width, int height,
                                        float hue, float saturation, float brightness);


    public static native void toRgbColorAdjustment(int[] srcArray, int[] dstArray, int width, int height,
                                        int red, int green, int blue);

    /**
     * The three int curve variants share one signature: six int arrays read as x and y pairs for
     * the channels named r, g and b. They differ only by name.
     */
    public static native void toToneCurves2LowerNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int[] rx, int[] ry, int[] gx,
                                        int[] gy, int[] bx, int[] by);


    public static native void toToneCurves2StraightNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int[] rx, int[] ry, int[] gx,
                                        int[] gy, int[] bx, int[] by);


    public static native void toToneCurves2UpperNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int[] rx, int[] ry, int[] gx,
                                        int[] gy, int[] bx, int[] by);


    /**
     * Uses the same x/y-per-channel layout as the int curve variants, but with float arrays.
     */
    public static native void toToneCurvesNative(int[] srcArray, int[] dstArray, int width, int height,
                                        float[] rx, float[] ry, float[] gx,
                                        float[] gy, float[] bx, float[] by);


    /**
     * Six double settings follow the tile size in the order shown; swapping two of them still
     * compiles.
     */
    public static native void toColorprintNative(int[] srcArray, int[] dstArray, int width, int height,
                                        double widowBlue, double widowGreen, double widowRed,
                                        double shadowRange, double linearRate, double gauceRate);


    /**
     * Like toBlindNative, takes only a vertical offset and the image height besides the tile, with
     * no horizontal offset or image width.
     */
    public static native void toFoggyNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int startY, int imageHeight);


    public static native void toHistogramStretch(int[] srcArray, int[] dstArray, int width, int height, int minRGB, int maxRGB);


    /**
     * Takes the full image size but no tile offset.
     */
    public static native void toMosaicNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int imageWidth, int imageHeight);


    /**
     * Three int settings come before startX, startY and the image size; since all of them are
     * ints, their order is the only guard.
     */
    public static native void toVignetteNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int radius, int dimming,
                                        int curve, int startX,
                                        int startY, int imageWidth,
                                        int imageHeight);


    public static native void toColorHalftone(int[] srcArray, int[] dstArray, int width, int height, int startX, int startY, float scale);


    public static native void toSepiaNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int depth, int redFactor, int greenFactor);


    public static native void toMonochromeNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int depth, int blueFactor, int greenFactor);


    /**
     * Area filters take areaWidth and areaHeight as well as the tile's width and height, then the
     * tile offset and the image size. The same run of eight leading ints repeats in the sharpen,
     * sobel, blur and print-art methods.
     */
    public static native void toOilify(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX,
                                        int startY, int imageWidth, int imageHeight, int radius, int levels);


    public static native void toSharpenNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX, int startY, int imageWidth, int imageHeight,
                                        int power);


    /**
     * mode is an int selector; nothing on the Java side limits its values.
     */
    public static native void toEmbossNative(int[] srcArray, int[] dstArray, int width, int height, int mode);


    public static native void toJealousSobel(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX, int startY, int imageWidth, int imageHeight);


    /**
     * The gradual and circle blur variants take the same area, tile, image and radius parameters.
     */
    public static native void toBoxBlurNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX, int startY, int imageWidth, int imageHeight,
                                        int radius, double power, double rate);

    /**
     * Shares toBoxBlurNative's signature exactly, including power and rate.
     */
    public static native void toBoxBlurGraduallyNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX, int startY, int imageWidth, int imageHeight,
                                        int radius, double power, double rate);

    /**
     * The circle variants drop the power argument and keep only radius and rate.
     */
    public static native void toCircleBlurNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX, int startY, int imageWidth, int imageHeight,
                                        int radius, double rate);

    public static native void toCircleBlurGraduallyNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                        int width, int height, int startX, int startY, int imageWidth, int imageHeight,
                                        int radius, double rate);

    public static native void toBlindNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int startY, int imageHeight);
    public static native void toPosterizeNative(int[] srcArray, int[] dstArray, int width, int height);

    public static native void toNegativeNative(int[] srcArray, int[] dstArray, int width, int height);

    public static native void toSolarizeNative(int[] srcArray, int[] dstArray, int width, int height, int level);

    public static native void toContrastCircleChangeNative(int[] srcArray, int[] dstArray, int width, int height,
                                            int startX, int startY, int imageWidth, int imageHeight);

    public static native void toNoiseNative(int[] srcArray, int[] dstArray, int width, int height, int level);

    public static native void toBlackCorner(int[] srcArray, int[] dstArray, int width, int height,
                                            int type, double correction, int startX, int startY, int imageWidth,
                                            int imageHeight);

    /**
     * Besides src and dst, takes workArray, a third int array supplied by the caller; two int
     * settings and three double settings follow it.
     */
    public static native void toPrintartNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                            int width, int height, int startX,
                                            int startY, int imageWidth, int imageHeight,
                                            int[] workArray, int edge, int levels,
                                            double blackWhite, double bright, double texture);

    /**
     * Six int settings come before the tile offset and the image size, making ten ints in one run
     * after the tile size.
     */
    public static native void toLightNative(int[] srcArray, int[] dstArray, int width, int height,
                                        int mode, int range, int depth,
                                        int smallCircle, int smallValue, int smallCut, int startX,
                                        int startY, int imageWidth, int imageHeight);

    public static native void toColorSamplingNative(int[] srcArray, int[] dstArray, int width, int height,
                                            int depth, int noise, int sampling);

    /**
     * The plain blur takes the area form with a single radius and no power or rate.
     */
    public static native void toBlurNative(int[] srcArray, int[] dstArray, int areaWidth, int areaHeight,
                                            int width, int height, int startX, int startY,
                                            int imageWidth, int imageHeight, int radius);

    /**
     * The private constructor blocks instances; the class only holds static natives and its
     * loading block.
     */
    private NativeUtil() {
        // NOP
    }
}
