/*
 * Checks that frames named by the server config are downloaded into a cache, which is then used to
 * draw thumbnails and framed photos. The config is fetched first, then the cache is cleared and
 * downloaded again while a second instance checks that needDownload has turned false. Expected
 * colours are read from fixed pixels of the output bitmaps.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.nowsoku.ServerTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;


/**
 * Native graphics mode makes Robolectric draw real pixels, so getPixel returns the colours that
 * were actually painted.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameImageLogicTest extends ServerTestCase {


    @Test
    public void framesFromTheConfigAreDownloadedIntoTheCacheAndDrawn() {
        final List<Integer> version = new ArrayList<Integer>();
        // The frame list comes from the config, so the config must arrive before any download.
        ConfigLogic.getInstance(app).getConfig(version::add);
        waitFor(() -> !version.isEmpty());

        FrameImageLogic logic = new FrameImageLogic(app);
        logic.clearCache();
        assertTrue(logic.needDownload());
        final List<Boolean> done = new ArrayList<Boolean>();
        logic.download(done::add);
        waitFor(() -> done.contains(true));
        // A fresh instance also needs no download, so the cache state is kept beyond a single
        // object.
        assertFalse(new FrameImageLogic(app).needDownload());
        assertEquals(2, logic.getFrameCount());

        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Bitmap thumbnail = logic.generateThumnail(photo, logic.getFrameUrl(1), 1);
        // The thumbnail is RGB_565: frame1's orange border, the white photo, the red NEW mark.
        assertClose(0xFFFF9800, thumbnail.getPixel(0, 0));
        assertEquals(Color.WHITE, thumbnail.getPixel(32, 32));
        assertClose(0xFFE53935, thumbnail.getPixel(63, 63));

        Bitmap framed = logic.addFrame(photo.copy(Bitmap.Config.ARGB_8888, true), 2);
        // The framed bitmap is ARGB_8888, so frame 2's colour is checked exactly, unlike the
        // RGB_565 thumbnail.
        assertEquals(0xFF3F51B5, framed.getPixel(1, 32));

        // A download is started and destroy is called at once, without waiting for it to finish.
        logic.clearCache();
        logic.download(done::add);
        logic.destroy();
    }

    /**
     * Only blue, green and red are compared (shifts 0, 8 and 16), each within 8, because RGB_565
     * keeps 5 or 6 bits per channel; alpha is ignored.
     */
    private static void assertClose(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 8);
        }
    }
}
