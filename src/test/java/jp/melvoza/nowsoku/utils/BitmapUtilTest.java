/*
 * Checks that BitmapUtil.reduction gives null when the external storage has no free blocks, after
 * saving the picture while all blocks were free.
 */
package jp.melvoza.nowsoku.utils;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import jp.melvoza.nowsoku.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest extends AppTestCase {

    @Test
    public void aReductionWithNoFreeStorageGivesNoFile() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        File picture = BitmapUtil.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Same size, but no free or available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        assertNull(BitmapUtil.reduction(picture.getPath(), picture.length()));
    }
}
