/*
 * Prepares a profile image from a content URI. It loads the image scaled with UPLOAD_IMAGE_SIZE as
 * the width and height bound, then rotates it by the orientation ContentImageUtility reports. It
 * returns null if loading or rotating throws.
 */
package jp.melvoza.nowsoku.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileNotFoundException;

import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.utils.BitmapUtil;

/**
 * プロフィールのBusiness Logic
 */
public final class ProfileLogic {

    private static final int UPLOAD_IMAGE_SIZE = 200;

    private static final String TAG = ProfileLogic.class.getSimpleName();

    private ProfileLogic() {
    }


    /**
     * プロフィールアップデートイメージをつくります
     * @param context アプリコンテキスト
     * @param imgUri 画像パス
     * @return bitmap(ない場合はnull)
     */
    public static Bitmap makeProfileUpdateImage(Context context, Uri imgUri) {

        Bitmap bmpResult = null;

        try {
            ContentResolver cr = context.getContentResolver();

            // 200 is passed as both the width and the height to the scaling loader.
            Bitmap bmp = ContentImageUtility.loadScaleBitmap(cr, imgUri, UPLOAD_IMAGE_SIZE, UPLOAD_IMAGE_SIZE);

            // 画像の向きを取得
            int orientation = ContentImageUtility.getOrientation(cr, imgUri);

            // Orientation 0 returns the loaded bitmap as is. Otherwise the bitmap from
            // BitmapUtil.rotate is returned and the loaded one is recycled.
            if (orientation == 0) {
                bmpResult = bmp;

            } else {
                bmpResult = BitmapUtil.rotate(bmp, orientation);

                // rotateをする場合は元のビットマップを解放
                bmp.recycle();
            }
        } catch (FileNotFoundException e) {
            // Both catch branches do the same thing: the exception is reported and null is
            // returned.
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        } catch (Exception e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }

        return bmpResult;
    }

}
