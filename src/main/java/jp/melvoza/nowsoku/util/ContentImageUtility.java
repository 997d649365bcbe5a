/*
 * Reads image data and metadata from content URIs, scales bitmaps to fit bounds, writes rotated
 * images out as new upright files, and keeps gallery, preview, camera and intent state in one
 * private SharedPreferences file. Metadata lookups go through getColumnString and getColumnInt,
 * each of which queries the URI and reads one column of the first row. normalizeOrientaion chains
 * those lookups into loadScaleBitmap, which calls getImageSize and then decodes the image a second
 * time. It then rotates the bitmap, saves it under external storage and inserts the new file into
 * MediaStore. The preference methods come in save, get and delete groups that share the keys
 * declared below.
 */
package jp.melvoza.nowsoku.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.melvoza.nowsoku.logic.GATrackerV2;

import org.apache.commons.io.IOUtils;

/**
 * レシーバーから画像を取得し、端末に保存する為のユーティリティ
 */
public final class ContentImageUtility {

    private static final String TAG = ContentImageUtility.class.getSimpleName();

    /**
     * Every preference method here opens this file with MODE_PRIVATE, so the keys below are only
     * visible inside this one file.
     */
    private static final String PREFERENCE_COMMON_SETTINGS = "jp.melvoza.common.Settings";
    private static final String PREFERENCE_COMMON_SETTINGS_CAMERA_URI = "melvoza_camera_uri";
    private static final String PREFERENCE_COMMON_SETTINGS_IMAGE_URI = "melvoza_image_uri";
    /**
     * The effect flag is written and removed together with the image URI key by saveIntentData and
     * deleteIntentData.
     */
    private static final String PREFERENCE_COMMON_SETTINGS_EFFECT_ON = "melvoza_effect_on";
    private static final String PREFERENCE_COMMON_SETTINGS_CALL_GALLERY_FLG = "melvoza_call_gallery_flg";
    private static final String PREFERENCE_COMMON_SETTINGS_CALL_IMAGE_PREVIEW_FLG = "melvoza_call_image_preview_flg";

    /** 画像保存用のサイズ(短い方) */
    private static final int IMAGE_SHORT_MAX = 480;
    /** 画像保存用のサイズ(長い方) */
    private static final int IMAGE_LONG_MAX = 720;

    /**
     * コンストラクタ
     */
    private ContentImageUtility() {
    }

    /**
     * 保存・表示可能なURIか否かを返す。
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @return true...利用可能 / false...利用不可
     */
    public static boolean isAvailableContents(ContentResolver contentResolver, Uri uri) {
        // Returns true only when the stream opens and its available() estimate is above zero. A
        // null uri, a missing file or an I/O error all give false.
        boolean result = false;
        if (uri == null) {
            return result;
        }

        InputStream is = null;
        try {
            is = contentResolver.openInputStream(uri);
            int available = is.available();
            if (available > 0) {
                result = true;
            }
        } catch (FileNotFoundException fnfe) {
            // 失敗
        } catch (IOException ioe) {
            // 失敗
        } finally {
            // commons-io closeQuietly accepts null, so this also covers the case where
            // openInputStream threw before assigning is.
            IOUtils.closeQuietly(is);
        }

        return result;
    }

    /**
     * MediaStoreが持つ情報の取得
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @param column 取得する値のカラム名
     * @return 取得した値
     */
    public static String getColumnString(ContentResolver contentResolver, Uri uri, String column) {
        // Queries every column of the URI and reads the first row. An unknown column makes
        // getColumnIndexOrThrow throw IllegalArgumentException, which is swallowed, and the method
        // returns null. A null cursor also gives null.
        String result = null;
        Cursor c = contentResolver.query(uri, null, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                int index = c.getColumnIndexOrThrow(column);
                result = c.getString(index);
            } catch (IllegalArgumentException e) {
                // do nothing.
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * MediaStoreが持つ情報の取得
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @param column 取得する値のカラム名
     * @return 取得した値
     * @throws IllegalArgumentException 指定カラムにデータが存在しないとき
     */
    public static int getColumnInt(ContentResolver contentResolver, Uri uri, String column)
            throws IllegalArgumentException {
        // Unlike getColumnString, an unknown column's IllegalArgumentException reaches the caller
        // here. A null cursor leaves the result at 0.
        int result = 0;
        Cursor c = contentResolver.query(uri, null, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                result = c.getInt(c.getColumnIndexOrThrow(column));
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * MediaStoreのURIからMimeTypeを取得し、返す。
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @return Mime Type
     * @throws Exception 取得失敗
     */
    public static String getMimeType(ContentResolver contentResolver, Uri uri) throws Exception {
        // Although it declares Exception, a missing MIME column yields null rather than an
        // exception, because getColumnString swallows it.
        return getColumnString(contentResolver, uri, MediaStore.Images.ImageColumns.MIME_TYPE);
    }

    /**
     * 取得したURIをもとに、画像の回転情報を取得
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @return 取得した画像の回転情報
     * @throws IllegalArgumentException 取得失敗時
     */
    public static int getOrientation(ContentResolver contentResolver, Uri uri)
            throws IllegalArgumentException {
        // A null cursor yields 0, which normalizeOrientaion treats as an upright image needing no
        // search.
        return getColumnInt(contentResolver, uri, MediaStore.Images.ImageColumns.ORIENTATION);
    }

    /**
     * 画像のサイズを取得
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @return 画像サイズ
     * @throws FileNotFoundException 画像が存在しないとき
     */
    public static Rect getImageSize(ContentResolver contentResolver, Uri uri)
            throws FileNotFoundException {
        InputStream is = null;
        try {
            // With inJustDecodeBounds set, BitmapFactory only parses the header and fills outWidth
            // and outHeight without allocating pixels.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            is = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, opt);

            // left and top stay 0, so width() and height() of the result equal the decoded
            // dimensions.
            Rect rect = new Rect();
            rect.right = opt.outWidth;
            rect.bottom = opt.outHeight;
            return rect;

        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 画像を取得。(サイズは指定した最大サイズ以下になるようにする。)
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @param short_max 短辺側の最大サイズ
     * @param long_max 長辺側の最大サイズ
     * @return 画像
     * @throws FileNotFoundException 画像が存在しないとき
     * @throws Exception 取得失敗時
     */
    public static Bitmap loadScaleBitmap(ContentResolver contentResolver, Uri uri, int short_max, int long_max)
            throws FileNotFoundException, Exception {
        // The first pass picks an integer subsample factor. For a 3000x2000 image with bounds
        // 480/720 it is landscape, so scale = max(3000/720, 2000/480) = max(4, 4) = 4.
        Rect rect = getImageSize(contentResolver, uri);
        boolean isHorizontal = false;
        // Stays 0 when the image already fits, because of integer division. BitmapFactory treats
        // an inSampleSize of 1 or less as no subsampling.
        int scale = 0;
        if (rect.width() > rect.height()) {
            isHorizontal = true;
            scale = Math.max(rect.width() / long_max, rect.height() / short_max);
        } else {
            scale = Math.max(rect.width() / short_max, rect.height() / long_max);
        }
        InputStream is = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // BitmapFactory rounds this factor down to a power of two, so the decoded bitmap can
            // still exceed the bounds. The exact fit is done below.
            opt.inSampleSize = scale;
            is = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            if (bitmap == null) {
                throw new Exception("loadScaleBitmapFromContentsProvider failure...");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The second pass computes an exact ratio. Continuing the 3000x2000 example, the
            // decode gives 750x500, so both 720/750 and 480/500 are 0.96, and the scaled result is
            // 720x480.
            double scaleWidth, scaleHeight, scaleRatio;
            if (isHorizontal) {
                scaleWidth = (double) long_max / width;
                scaleHeight = (double) short_max / height;
            } else {
                scaleWidth = (double) short_max / width;
                scaleHeight = (double) long_max / height;
            }
            scaleRatio = Math.min(scaleWidth, scaleHeight);

            // A ratio of 1 or more means the decoded bitmap already fits, so it is returned as is
            // and never enlarged.
            if (scaleRatio >= 1.0) {
                return bitmap;
            }
            Bitmap result = Bitmap.createScaledBitmap(
                    bitmap, (int) (width * scaleRatio), (int) (height * scaleRatio), true);
            // The subsampled bitmap is no longer needed once the scaled copy exists, so its pixel
            // memory is freed early.
            bitmap.recycle();
            return result;

        } catch (OutOfMemoryError e) {
            // Out-of-memory is reported and turned into a null return rather than an exception, so
            // callers must check for null.
            GATrackerV2.trackEventHandledExcepton(e);
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 画像を取得。(サイズは480x720以下になるようにする。)
     * loadScaleBitmap(ContentResolver contentResolver, Uri uri, int short_max, int long_max)のデフォルト値
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @return 画像
     * @throws FileNotFoundException 画像が存在しないとき
     * @throws Exception 取得失敗時
     */
    public static Bitmap loadScaleBitmap(ContentResolver contentResolver, Uri uri)
            throws FileNotFoundException, Exception {
        // Uses the 480 short side and 720 long side bounds declared above.
        return loadScaleBitmap(contentResolver, uri, IMAGE_SHORT_MAX, IMAGE_LONG_MAX);
    }

    /**
     * URLから取得した画像をアプリに返すにあたり、画像を回転させるときがあるが
     * その情報を持ったまま返すことが出来ないので、URLから取得した画像を回転させて
     * SDカードに保存し、改めてそのデータのURLを実際のURLと入れ替える。
     * そして、回転したDataのURLを返す。
     *
     * @param contentResolver レシーバー
     * @param uri URI
     * @return 補正したURI
     */
    public static Uri normalizeOrientaion(ContentResolver contentResolver, Uri uri) {
        // Any exception from here on leaves uri as it stands at that moment. That is the input, or
        // the matched row if it was swapped below. No new file is reported in that case.
        try {
            // A missing orientation column throws here, so the method returns the input uri
            // untouched.
            int orientation = getOrientation(contentResolver, uri);
            String mimetype = getMimeType(contentResolver, uri);
            // ファイル名
            String fileName = getColumnString(contentResolver, uri, OpenableColumns.DISPLAY_NAME);

            // orientationが0以外
            if (0 != orientation) {
                // Looks for another MediaStore image with the same display name whose orientation
                // is already 0. The first row's _ID wins.
                String id = null;
                // 該当画像をorientationが0で検索する
                StringBuilder strBuf = new StringBuilder();
                strBuf.append(OpenableColumns.DISPLAY_NAME).append(" == ?")
                        .append(" AND ").append(MediaStore.Images.ImageColumns.ORIENTATION).append(" == 0");
                Cursor c = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, strBuf.toString(),
                        new String[] {String.valueOf(fileName)}, null);
                if (null != c) {
                    try {
                        c.moveToFirst();
                        if (0 != c.getCount()) {
                            id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                        }
                    } finally {
                        c.close();
                    }
                }

                // With no match, the original uri is kept and rotated itself. A match is stored
                // upright (orientation 0), so it is not turned.
                if (!TextUtils.isEmpty(id)) {
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    orientation = 0;
                }
            }

            // orientation補正
            Bitmap original = loadScaleBitmap(contentResolver, uri);
            // The rotation and re-encode also run when orientation is 0; the matrix is then the
            // identity, but a new file is still written and inserted.
            Matrix mat = new Matrix();
            mat.postRotate(orientation);
            Bitmap rotate = Bitmap.createBitmap(
                    original, 0, 0, original.getWidth(), original.getHeight(), mat, true);
            original.recycle();
            StringBuilder fileNameBuffer = new StringBuilder();
            // The new file is named after the current time in milliseconds plus an extension.
            fileNameBuffer.append(System.currentTimeMillis());
            // Only an exact "image/png" keeps PNG. Every other MIME type, including null, is saved
            // as JPEG.
            if ("image/png".equals(mimetype)) {
                fileNameBuffer.append(".png");
            } else {
                fileNameBuffer.append(".jpg");
            }
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/DCIM/nowsoku", fileNameBuffer.toString());
            // FileOutputStream throws FileNotFoundException when the DCIM/nowsoku directory does
            // not exist. The outer catch then returns the uri unchanged.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
            try {
                if ("image/png".equals(mimetype)) {
                    // Quality 100 is passed for both formats; PNG is lossless and ignores the
                    // quality value.
                    rotate.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    rotate.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } finally {
                // Closing the buffered stream flushes it. This has to happen before file.length()
                // below, or the recorded SIZE would miss the buffered bytes.
                IOUtils.closeQuietly(out);
            }
            rotate.recycle();

            // The capacity matches the seven values put below.
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.ImageColumns.TITLE, fileNameBuffer.toString());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileNameBuffer.toString());
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimetype);
            // The pixels were already rotated, so the stored row is marked upright.
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
            // The returned value is the content URI of the inserted row, and it replaces the input
            // as the method's result.
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            // 何もしない。
        }
        return uri;
    }

    /**
     * 受け取ったuriからファイルパスを取得してリターンします
     *
     * @param context コンテキスト
     * @param uri URIインスタンス
     * @return ファイルパス
     */
    public static String getFilePath(Context context, Uri uri) {
        // Returns the DATA column (the file path) of the first row of the query result.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        try {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * ギャラリーとプレビューを開いた履歴を削除。
     *
     * @param context コンテキスト
     */
    public static void deleteFlg(Context context) {
        // Both history flags are removed in a single commit, which writes synchronously.
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_COMMON_SETTINGS_CALL_IMAGE_PREVIEW_FLG);
        editor.remove(PREFERENCE_COMMON_SETTINGS_CALL_GALLERY_FLG);
        editor.commit();
    }

    /**
     * Galleryを開いた履歴を削除。
     *
     * @param context コンテキスト
     */
    public static void deleteGalleryFlg(Context context) {
        // Removes only the gallery flag and leaves the preview flag in place.
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_COMMON_SETTINGS_CALL_GALLERY_FLG);
        editor.commit();
    }

    /**
     * プレビューを開いた履歴を削除。
     *
     * @param context コンテキスト
     */
    public static void deletePreviewFlg(Context context) {
        // Removes only the preview flag and leaves the gallery flag in place.
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_COMMON_SETTINGS_CALL_IMAGE_PREVIEW_FLG);
        editor.commit();
    }

    /**
     * ギャラリーを開いた履歴を保存。
     *
     * @param context コンテキスト
     * @param flg フラグ
     */
    public static void saveCallGalleryFlg(Context context, boolean flg) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_COMMON_SETTINGS_CALL_GALLERY_FLG, flg);
        editor.commit();
    }

    /**
     * ギャラリーを開いた履歴を取得
     *
     * @param context コンテキスト
     * @return ギャラリーを開いた履歴
     */
    public static boolean getCallGalleryFlg(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // Returns false when the flag was never saved or was removed by deleteFlg or
        // deleteGalleryFlg.
        boolean flg = pref.getBoolean(PREFERENCE_COMMON_SETTINGS_CALL_GALLERY_FLG, false);
        return flg;
    }

    /**
     * プレビューを開いた履歴を保存。
     *
     * @param context コンテキスト
     * @param flg フラグ
     */
    public static void saveCallPreviewFlg(Context context, boolean flg) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_COMMON_SETTINGS_CALL_IMAGE_PREVIEW_FLG, flg);
        editor.commit();
    }

    /**
     * プレビューを開いた履歴を取得。
     *
     * @param context コンテキスト
     * @return プレビューを開いた履歴
     */
    public static boolean getCallPreviewFlg(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // Returns false when the flag was never saved or was removed by deleteFlg or
        // deletePreviewFlg.
        boolean flg = pref.getBoolean(PREFERENCE_COMMON_SETTINGS_CALL_IMAGE_PREVIEW_FLG, false);
        return flg;
    }

    /**
     * 画像URLとフィルタエフェクトの状態を保存。
     *
     * @param context コンテキスト
     * @param url url文字列
     * @param flg フラグ
     */
    public static void saveIntentData(Context context, String url, boolean flg) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored as a plain string; getUri parses it back into a Uri.
        editor.putString(PREFERENCE_COMMON_SETTINGS_IMAGE_URI, url);
        editor.putBoolean(PREFERENCE_COMMON_SETTINGS_EFFECT_ON, flg);
        editor.commit();
    }

    /**
     * 保管した画像URLとフィルタエフェクトの状態を削除。
     *
     * @param context コンテキスト
     */
    public static void deleteIntentData(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_COMMON_SETTINGS_IMAGE_URI);
        editor.remove(PREFERENCE_COMMON_SETTINGS_EFFECT_ON);
        editor.commit();
    }

    /**
     * 保存した画像URLを取得。
     *
     * @param context コンテキスト
     * @return 保存した画像URL
     */
    public static Uri getUri(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // A missing key gives null, so getUri returns null rather than parsing.
        String uriStr = pref.getString(PREFERENCE_COMMON_SETTINGS_IMAGE_URI, null);
        Uri uri = null;
        if (null != uriStr) {
            uri = Uri.parse(uriStr);
        }
        return uri;
    }

    /**
     * 保存したフィルタエフェクトの状態を取得。
     *
     * @param context コンテキスト
     * @return 保存したフィルタエフェクトの状態
     */
    public static boolean getEffectOn(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // Returns false when nothing was saved or after deleteIntentData.
        boolean effectOn = pref.getBoolean(PREFERENCE_COMMON_SETTINGS_EFFECT_ON, false);
        return effectOn;
    }

    /**
     * カメラを開いた際、カメラで利用するUri用ファイルの名前を保存
     *
     * @param context コンテキスト
     * @param filePath ファイルパス
     */
    public static void saveCameraUri(Context context, String filePath) {
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored as a plain path string, not a Uri; getCameraUri returns it unchanged, or null
        // once deleteCameraUri has run.
        editor.putString(PREFERENCE_COMMON_SETTINGS_CAMERA_URI, filePath);
        editor.commit();
    }

    /**
     * カメラを開いた際、カメラで利用するUri用ファイルの名前を取得
     *
     * @param context コンテキスト
     * @return ファイルパス
     */
    public static String getCameraUri(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(PREFERENCE_COMMON_SETTINGS_CAMERA_URI, null);
    }

    /**
     * カメラを開いた際、カメラで利用するUri用ファイルの名前を削除
     *
     * @param context コンテキスト
     */
    public static void deleteCameraUri(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_COMMON_SETTINGS_CAMERA_URI);
        editor.commit();
    }
}
