/*
 * Tests BitmapUtil's loading from a file path, a content Uri and the assets, and its resizing of a
 * picture into a bounding box. Robolectric's native graphics mode is needed so the PNGs are really
 * encoded and decoded.
 */
package jp.melvoza.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.melvoza.nowsoku.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest extends AppTestCase {

    @Test
    public void aPictureReadFromAFileIsResizedIntoTheBoxKeepingItsAspect() throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap resized = BitmapUtil.resizeBitmap(BitmapUtil.fromPath(file.getPath()), 100, 100);
        assertEquals(100, resized.getWidth());
        // 400x200 into a 100x100 box: the width is the limit, so the scale is 100/400 = 0.25 and
        // the height becomes 200 × 0.25 = 50.
        assertEquals(50, resized.getHeight());
    }

    @Test
    public void aVeryWidePictureFromAUriIsResizedAndItsStreamsAreClosed() {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1000, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Holds streams opened minus streams closed, so 0 at the end means every stream fromUri
        // opened was closed, however many it opened.
        final int[] open = {0};
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            open[0]++;
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    open[0]--;
                }
            };
        });
        Bitmap resized = BitmapUtil.fromUri(app, uri, 100, 100);
        assertEquals(100, resized.getWidth());
        // 1000x1 scales by 100/1000 = 0.1, yet the height stays 1 rather than shrinking to 0.
        assertEquals(1, resized.getHeight());
        assertEquals(0, open[0]);
    }

    @Test
    public void aFileThatIsNoPictureGivesNull() {
        Uri uri = Uri.parse("content://media/external/file/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream("no picture".getBytes()));
        // Bytes that do not decode as an image give null rather than an exception.
        assertNull(BitmapUtil.fromUri(app, uri, 100, 100));
        assertNull(BitmapUtil.fromAssets(app, "effects.json", 100, 100));
    }
}
