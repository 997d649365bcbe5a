/*
 * Applies each effect from the effects.json asset to 40×40 pictures built in code, and checks
 * properties that must hold at every pixel. The tests check that there is one effect per native
 * filter, that alpha is kept and every pixel is written, each pixel filter's rule, filters that
 * work from the whole image, and blurs across tile borders. picture gives irregular colours;
 * pixels and apply read results back as ARGB arrays.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import jp.melvoza.imagelib.util.ImageEffectUtil;
import jp.melvoza.nowsoku.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The effects of assets/effects.json, applied as the effect screen applies them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEffectLogicTest extends AppTestCase {
    private static final int SIZE = 40;
    private ImageEffectUtil util;
    private ImageEffectLogic logic;

    @Before
    public void setUp() {
        util = new ImageEffectUtil(app, "effects.json");
        logic = new ImageEffectLogic(util);
    }

    /** Channels in 110..229 with no regular pattern; alpha differs from pixel to pixel if translucent. */
    private static Bitmap picture(boolean translucent) {
        int[] px = new int[SIZE * SIZE];
        for (int i = 0; i < px.length; i++) {
            int x = i % SIZE, y = i / SIZE;
            // Example: at x=1, y=0 (i=1) the pixel is alpha 101 when translucent, then red 147,
            // green 111, blue 110; i%155 keeps alpha in 100..254.
            px[i] = Color.argb(translucent ? 100 + i % 155 : 255, 110 + (x * 37 + y * 11) % 120,
                    110 + (x * x + 3 * y * y) % 120, 110 + (x * y * 7 + 5 * y) % 120);
        }
        return Bitmap.createBitmap(px, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[SIZE * SIZE];
        // The stride is SIZE, so index y*SIZE+x holds pixel (x, y).
        b.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE);
        return px;
    }

    private int[] apply(Bitmap org, String name) {
        return pixels(logic.setEffect(org, Bitmap.Config.ARGB_8888, name));
    }

    @Test
    public void effectListHasOneEffectForEachNativeFilterInSortOrder() {
        List<String> expected = new ArrayList<>();
        // Every effect type except DOT is expected, in enum order, so effects.json must list its
        // effects in that same order.
        for (ImageEffectUtil.EffectType t : ImageEffectUtil.EffectType.values()) {
            if (t != ImageEffectUtil.EffectType.DOT) {
                expected.add(t.toString());
            }
        }
        List<String> names = new ArrayList<>();
        for (ImageEffectUtil.EffectObject e : util.getEffectObjectArrayList()) {
            names.add(e.getEffectName());
        }
        assertEquals(expected, names);
    }

    /** A pixel left unwritten keeps 0 or another tile's pixel, whose alpha differs. */
    @Test
    public void everyEffectChangesThePictureKeepsAlphaAndWritesEveryPixel() {
        Bitmap org = picture(true);
        int[] in = pixels(org);
        for (ImageEffectUtil.EffectObject e : util.getEffectObjectArrayList()) {
            int[] out = apply(org, e.getEffectName());
            boolean changed = false;
            for (int i = 0; i < in.length; i++) {
                // The unsigned shift >>> 24 yields alpha as 0..255 with no sign extension.
                assertEquals(e.getEffectName() + " alpha at " + i, in[i] >>> 24, out[i] >>> 24);
                changed |= in[i] != out[i];
            }
            assertTrue(e.getEffectName() + " changed nothing", changed);
        }
    }

    @Test
    public void pixelFiltersFollowTheirRuleAtEveryPixel() {
        Map<String, BiPredicate<Integer, Integer>> rules = new LinkedHashMap<>();
        // XOR with 0x00FFFFFF inverts red, green and blue and leaves alpha unchanged.
        rules.put("negative", (s, d) -> d == (s ^ 0x00FFFFFF));
        // The input's red is at most 229, so red+30 can reach 259 and is capped at 255; blue is at
        // least 110, so blue-30 never goes below 0. Color.rgb gives alpha 255, which matches the
        // opaque picture.
        rules.put("rgbColorAdjustment", (s, d) -> d == Color.rgb(Math.min(255, Color.red(s) + 30), Color.green(s), Color.blue(s) - 30));
        BiPredicate<Integer, Integer> grey = (s, d) -> Color.red(d) == Color.green(d) && Color.green(d) == Color.blue(d);
        rules.put("monochrome", grey);
        rules.put("emboss", grey);
        rules.put("sepia", (s, d) -> Color.red(d) >= Color.green(d) && Color.green(d) >= Color.blue(d) && Color.red(d) > Color.blue(d));
        // Multiples of 85 allow only four levels: 0, 85, 170 and 255.
        rules.put("posterize", (s, d) -> Color.red(d) % 85 == 0 && Color.green(d) % 85 == 0 && Color.blue(d) % 85 == 0);
        rules.put("solarize", (s, d) -> Color.red(d) <= 128 && Color.green(d) <= 128 && Color.blue(d) <= 128);
        rules.put("binarize", (s, d) -> d == Color.BLACK || d == Color.WHITE);
        // Opaque input, so alpha plays no part in the exact comparisons.
        Bitmap org = picture(false);
        int[] in = pixels(org);
        for (Map.Entry<String, BiPredicate<Integer, Integer>> rule : rules.entrySet()) {
            int[] out = apply(org, rule.getKey());
            for (int i = 0; i < in.length; i++) {
                assertTrue(rule.getKey() + " at " + i + ": " + Integer.toHexString(out[i]), rule.getValue().test(in[i], out[i]));
            }
        }
    }

    @Test
    public void wholeImageFiltersUseTheWholeImage() {
        Bitmap org = picture(false);
        // Every sum r+g+b of the picture is above 300: the stretch still reaches 0 and 255.
        int min = 255, max = 0;
        for (int p : apply(org, "histogramStretch")) {
            min = Math.min(min, Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))));
            max = Math.max(max, Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))));
        }
        assertEquals(0, min);
        assertEquals(255, max);
        // Blocks of 2 (a twentieth of 40), each one colour.
        int[] mosaic = apply(org, "mosaic");
        for (int i = 0; i < mosaic.length; i++) {
            int x = i % SIZE, y = i / SIZE;
            assertEquals("mosaic at " + i, mosaic[(y & ~1) * SIZE + (x & ~1)], mosaic[i]);
        }
    }

    /**
     * Red steps from 0 to 255 at x = 16, a tile border; green and blue rise evenly, which a
     * symmetric mean or a sharpen leaves as it is unless a tile reads the wrong place.
     */
    @Test
    public void neighbourhoodFiltersJoinAcrossTiles() {
        int[] px = new int[SIZE * SIZE];
        for (int i = 0; i < px.length; i++) {
            int x = i % SIZE, y = i / SIZE;
            // Green runs 40..157 across x and blue runs 40..157 down y.
            px[i] = Color.rgb(x < 16 ? 0 : 255, 40 + 3 * x, 40 + 3 * y);
        }
        Bitmap org = Bitmap.createBitmap(px, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        for (String name : new String[] {"blur", "sharpen", "circleBlur", "boxBlur", "circleBlurGradually", "boxBlurGradually"}) {
            int[] out = apply(org, name);
            // A 3-pixel margin is skipped, so edge handling does not count; a difference of 1 is
            // allowed for rounding.
            for (int y = 3; y < SIZE - 3; y++) {
                for (int x = 3; x < SIZE - 3; x++) {
                    int i = y * SIZE + x;
                    assertEquals(name + " green at " + x + "," + y, Color.green(px[i]), Color.green(out[i]), 1);
                    assertEquals(name + " blue at " + x + "," + y, Color.blue(px[i]), Color.blue(out[i]), 1);
                }
            }
            // Across x=13..18, blurred red must rise strictly, start above 0 and stay below 255,
            // which means the blur reads from both sides of the step at x=16.
            if (name.equals("blur")) {
                for (int y = 0; y < SIZE; y++) {
                    int prev = 0;
                    for (int x = 13; x <= 18; x++) {
                        int r = Color.red(out[y * SIZE + x]);
                        assertTrue("blur red at " + x + "," + y + ": " + r, r > prev && r < 255);
                        prev = r;
                    }
                }
            }
        }
    }
}
