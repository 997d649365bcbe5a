/*
 * Checks that normalizeOrientaion, given a gallery entry stored sideways with a 90 degree
 * orientation and the same display name as an upright picture saved by PostLogic, yields a file
 * that decodes at the upright 40 by 30 size.
 */
package jp.melvoza.nowsoku.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import jp.melvoza.nowsoku.AppTestCase;
import jp.melvoza.nowsoku.activity.ImageDrawActivtyTest;
import jp.melvoza.nowsoku.logic.PostLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Native graphics gives real bitmaps, so saved files can be decoded and measured.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentImageUtilityTest extends AppTestCase {

    @Test
    public void anUprightPictureOfTheSameNameIsTakenAsItIs() throws Exception {
        // Serves MediaStore through the test's Media provider under the media authority.
        Robolectric.setupContentProvider(ImageDrawActivtyTest.Media.class, "media");
        // Marks all hundred blocks free so the save has storage to write to.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        Uri upright = PostLogic.saveImageAndAddToGalary(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The same picture stored sideways, with the angle that turns it upright.
        File sideways = new File(app.getFilesDir(), "sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(sideways)) {
            // 30 by 40 is the 40 by 30 picture turned a quarter, matching the orientation of 90
            // stored below.
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues turned = new ContentValues();
        turned.put(MediaStore.Images.Media.DISPLAY_NAME, ContentImageUtility.getColumnString(app.getContentResolver(), upright, MediaStore.Images.Media.DISPLAY_NAME));
        turned.put(MediaStore.Images.Media.ORIENTATION, 90);
        turned.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        turned.put(MediaStore.Images.Media.DATA, sideways.getPath());
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, turned);

        Uri normalized = ContentImageUtility.normalizeOrientaion(app.getContentResolver(), uri);
        Bitmap saved = BitmapFactory.decodeFile(ContentImageUtility.getFilePath(app, normalized));
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
    }
}
