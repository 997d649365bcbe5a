/*
 * Chooses a new JPEG file path under DCIM/nowsoku on external storage for a camera capture,
 * creating the directory when needed and returning null when it cannot be created.
 */
package jp.melvoza.nowsoku.logic;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

import jp.melvoza.nowsoku.utils.DLog;

/**
 * カメラで撮った時に利用する画像のロジック担当.
 */
public final class ImageLogic {

    private static final String TAG = ImageLogic.class.getSimpleName();

    private ImageLogic() {

    }

    /**
     * カメラ撮影のための Uri を作成する.
     * 
     * @return 外部ストレージの DCIM/nowsoku ディレクトリに置く jpg ファイルの Uri. ディレクトリを作成できない場合は null.
     */
    public static Uri makeEmptyImageUri() {
        final File f = makeEmptyImageFile();
        if (f == null) {
            return null;
        } else {
            return Uri.fromFile(f);
        }
    }

    /**
     * カメラ撮影のための File を作成する.
     * 
     * @return 外部ストレージの DCIM/nowsoku ディレクトリに置く jpg ファイル. ディレクトリを作成できない場合は null.
     */
    public static File makeEmptyImageFile() {
        // The directory path is built from the external storage root, whether or not that storage
        // is mounted.
        final File imageDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/nowsoku");

        File imageFile = null;

        // A missing directory is created first; the only null result comes from a failed mkdirs.
        if (!imageDir.exists()) {
            if (!imageDir.mkdirs()) {
                DLog.critical(TAG, "cannot create directory : %s", imageDir.getAbsolutePath());
            } else {
                // The name is the current time in milliseconds; only a File object is built, and
                // nothing is written to disk.
                imageFile = new File(imageDir, System.currentTimeMillis() + ".jpg");
            }
        } else {
            imageFile = new File(imageDir, System.currentTimeMillis() + ".jpg");
        }

        return imageFile;
    }

}
