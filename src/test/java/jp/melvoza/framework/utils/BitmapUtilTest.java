package jp.melvoza.framework.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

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
        assertEquals(50, resized.getHeight());
    }
}
