/*
 * Static helpers that load Android bitmaps from resources, assets, content URIs and file paths,
 * optionally shrunk toward a target size, plus Bitmap and Drawable conversion, a rounded-corner
 * renderer, JPEG saving and a MediaStore insert. The resizing loaders share one sequence: a
 * bounds-only decode reads the image size, a box derived from the target gives a power-of-two
 * inSampleSize, a second decode on a freshly opened source applies it, and a Matrix scale sizes
 * the sampled bitmap. Failures in the load methods are mostly caught and reported as a null
 * return. The class keeps no state and is not instantiated.
 */
package jp.melvoza.framework.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Bitmapを扱うためのユーティルなメソッドをお提供。
 * 
 * 
 */
public class BitmapUtil {
    /** TAG */
    public static final String TAG = "BitmapUtil";
    /** デバッグモード */
    public static final boolean DEBUG = false;

    /** Jpegデフォルト圧縮品質 */
    public static final int DEFAULT_COMPRESS_QUALITY = 90;

    /**
     * コンストラクタ。使わないように注意
     */
    private BitmapUtil() {
        super();
    }

    /**
     * setBackground
     * 
     * @param view setする元View
     * @param bitmap Bitmap画像
     * @param context Context
     */
    public static void setBackground(ImageView view, Bitmap bitmap, Context context) {
        // toDrawable returns null when context or bitmap is null, and that null is then set as the
        // view's background.
        setBackground(view, toDrawable(context, bitmap));
    }

    /**
     * setBackground
     * 
     * 
     * @param view setする元View
     * @param drawable Drawable画像
     */
    public static void setBackground(ImageView view, Drawable drawable) {
        if (view != null) {
            // View.setBackground exists only from API 16, so older versions use
            // setBackgroundDrawable with the same drawable; a null view makes the whole call a
            // no-op.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // SDK < 16(Android 4.1未満)
                view.setBackgroundDrawable(drawable);
            } else {
                // SDK >= 16(Android 4.1以上)
                view.setBackground(drawable);
            }
        }
    }

    /**
     * Resourceから読み込む
     * 
     * @param context Context
     * @param resId 画像のResource Id
     * @return Bitmapに変換結果
     */
    public static Bitmap fromResource(Context context, int resId) {
        // Returns null for a null context or when BitmapFactory cannot decode the resource; resId
        // is passed through unchecked.
        Bitmap bitmap = null;

        //
        // 引数のチェック
        // [パラメータ]
        // resId: Any
        // context: not null
        //
        if (context == null) {
            bitmap = null;
        } else {
            // Resourceから読み込む
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }

        return bitmap;
    }

    /**
     * Drawableから読み込む
     * 
     * @param drawable Drawableオブジェクト
     * @return Bitmapに変換結果
     */
    public static Bitmap fromDrawable(Drawable drawable) {
        // Only a BitmapDrawable is accepted: the cast below throws ClassCastException for any
        // other Drawable subclass, while a null drawable simply yields null. The bitmap returned
        // is the one the drawable itself holds.
        Bitmap bitmap = null;

        //
        // 引数のチェック
        // [パラメータ]
        // drawable: not null
        //
        if (drawable == null) {
            bitmap = null;
        } else {
            // Drawableから読み込む
            bitmap = ((BitmapDrawable) drawable).getBitmap();

        }

        return bitmap;
    }

    /**
     * Bitmapから読み込む
     * 
     * @param bitmap Bitmapオブジェクト
     * @param context Context
     * @return BitmapDrawableオブジェクト
     */
    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        // Passing the context's Resources lets the BitmapDrawable take the display density for its
        // intrinsic size; a null context or bitmap returns null instead.
        Drawable drawable = null;

        //
        // 引数のチェック
        // [パラメータ]
        // context: not null
        // bitmap: not null
        //
        if (context == null || bitmap == null) {
            drawable = null;
        } else {
            // BitmapからDrawableを生成
            drawable = new BitmapDrawable(context.getResources(), bitmap);

        }

        return drawable;
    }

    /**
     * Assetsから読み込む
     * 
     * @param context Context
     * @param assetsFile ファイルへのパス
     * @return Bitmapに変換結果
     */
    public static Bitmap fromAssets(Context context, String assetsFile) {
        // A missing asset or read error is caught and returns null, as does data BitmapFactory
        // cannot decode; a null context throws NullPointerException at getResources.
        InputStream is = null;
        Bitmap bitmap = null;

        // InputStreamの読み出し
        try {
            Resources resources = context.getResources();
            AssetManager assetManager = resources.getAssets();
            is = assetManager.open(assetsFile);
            // InputStreamからバイトマップ生成
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Assetsから読み込んで、リサイズ
     * 
     * @param context Context
     * @param assetsFile ファイルへのパス
     * @param newWidth 幅
     * @param newHeight 高サイズ
     * @return Bitmapに変換結果
     */
    public static Bitmap fromAssets(Context context, String assetsFile, int newWidth, int newHeight) {
        InputStream is = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
        // allocates no pixels, so the size is known before any pixel memory is used.
        options.inJustDecodeBounds = true;

        // InputStreamの読み出し
        try {
            Resources resources = context.getResources();
            AssetManager assetManager = resources.getAssets();
            is = assetManager.open(assetsFile);

        } catch (IOException e) {
        }

        // A null stream means the asset could not be opened, and the method returns null without a
        // second attempt.
        if (is != null) {

            // 画像のサイズを計算
            BitmapFactory.decodeStream(is, null, options);
            IOUtils.closeQuietly(is);

            // 画像のサイズ
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            int width = 0;
            int height = 0;

            // 描画領域の算出
            if (imageWidth > ((imageHeight * newWidth) / newHeight))
                // 描画領域の幅が広い場合
            {
                // Image wider than the target ratio: the box width is pinned to newWidth and its
                // height follows the image's ratio, never below 1. For a 1000x500 image into
                // 300x300, 500*300/300 = 500 is less than 1000, so the box is 300x150. newHeight
                // must be nonzero or the integer division in the test throws ArithmeticException.
                width = newWidth;
                height = Math.max((imageHeight * width) / imageWidth, 1);
            } else if (imageWidth < ((imageHeight * newWidth) / newHeight))
            // 描画領域の高さが広い場合
            {
                // Image taller than the target ratio: the height is pinned and the width follows
                // the ratio, never below 1; a 500x1000 image into 300x300 gives a 150x300 box.
                height = newHeight;
                width = Math.max((imageWidth * height) / imageHeight, 1);
            } else
            // 描画領域と画像のアスペクトが一致の場合
            {
                // Equal after integer division, so the box is the target itself; because the
                // product is truncated, near-equal ratios also land here, e.g. a 10x3 image into
                // 7x2, where 3*7/2 = 10.
                width = newWidth;
                height = newHeight;
            }

            // 1/2単位の縮小スケールを求める
            int sampleSize = Integer.highestOneBit(Math.max(Math.max(imageWidth / width, imageHeight / height), 1));

            // The sample size is the largest power of two not above the whole shrink factor, and
            // at least 1, which keeps the sampled decode near or above the box size. For 1000x500
            // into a 300x150 box, 1000/300 = 3 and 500/150 = 3, highestOneBit(3) = 2, so the
            // decoder produces about 500x250.
            BitmapFactory.Options newOptions = new BitmapFactory.Options();

            newOptions.inJustDecodeBounds = false;

            newOptions.inSampleSize = sampleSize;
            // ARGB_8888 keeps a full alpha channel at four bytes per pixel.
            newOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            newOptions.inPurgeable = true;

            InputStream inputStream = null;
            // The bounds decode has consumed and closed the first stream, so the asset is opened
            // again for the real decode; a failure here also returns null.
            try {
                Resources resources = context.getResources();
                AssetManager assetManager = resources.getAssets();
                inputStream = assetManager.open(assetsFile);
            } catch (IOException e) {
            }

            if (inputStream == null) {
                bitmap = null;
            } else {
                // InputStreamからバイトマップ生成
                Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream, null, newOptions);
                IOUtils.closeQuietly(inputStream);

                // A null result means the data could not be decoded, and null is returned.
                if (sourceBitmap == null) {
                    bitmap = null;
                } else {
                    // Bitmapサイズ
                    imageWidth = sourceBitmap.getWidth();
                    imageHeight = sourceBitmap.getHeight();

                    // 描画領域のサイズを算出
                    Matrix matrix = new Matrix();
                    // Sampling only reaches powers of two, so this matrix performs the remaining
                    // scale to the box: 500x250 scaled by 300/500 = 0.6 and 150/250 = 0.6 gives
                    // 300x150. The true argument asks createBitmap to filter while scaling.
                    float scaleX = (float) width / imageWidth;
                    float scaleY = (float) height / imageHeight;
                    matrix.postScale(scaleX, scaleY);
                    bitmap = Bitmap.createBitmap(sourceBitmap,
                            0,
                            0,
                            imageWidth,
                            imageHeight,
                            matrix,
                            true);
                }
            }
        }

        return bitmap;
    }

    /**
     * URIから読み込む
     * 
     * @param context Context
     * @param uri Uri
     * @return Bitmapに変換結果
     */
    public static Bitmap fromUri(Context context, Uri uri) {
        // MediaStore.Images.Media.getBitmap opens and decodes the whole image at full size; an
        // unopenable URI or read error is caught and returns null.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * URIから読み込んで、リサイズ
     * 
     * @param context Context
     * @param uri Uri
     * @param newWidth 幅
     * @param newHeight 高サイズ
     * @return Bitmapに変換結果
     */
    public static Bitmap fromUri(Context context, Uri uri, int newWidth, int newHeight) {
        InputStream is = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        ContentResolver contentResolver = null;
        // The resolver is kept in a local so the same one opens the URI a second time for the full
        // decode below.
        options.inJustDecodeBounds = true;

        // InputStreamの読み出し
        try {
            contentResolver = context.getContentResolver();
            is = contentResolver.openInputStream(uri);

        } catch (FileNotFoundException e) {
        }

        // The URI could not be opened, so null is returned and no size is read.
        if (is == null) {
            bitmap = null;
        } else {
            // 画像のサイズを計算
            BitmapFactory.decodeStream(is, null, options);
            IOUtils.closeQuietly(is);

            // 画像のサイズ
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            int width = 0;
            int height = 0;

            // 描画領域の算出
            if (imageWidth > ((imageHeight * newWidth) / newHeight)) {
                // 描画領域の幅が広い場合
                width = newWidth;
                // Same box as the asset variant: width pinned to newWidth, height from the image
                // ratio and at least 1; newHeight must be nonzero.
                height = Math.max((imageHeight * width) / imageWidth, 1);
            } else if (imageWidth < ((imageHeight * newWidth) / newHeight)) {
                // 描画領域の高さが広い場合
                height = newHeight;
                width = Math.max((imageWidth * height) / imageHeight, 1);
            } else {
                // 描画領域と画像のアスペクトが一致の場合
                width = newWidth;
                height = newHeight;
            }

            // 1/2単位の縮小スケールを求める
            int sampleSize = Integer.highestOneBit(Math.max(Math.max(imageWidth / width, imageHeight / height), 1));

            BitmapFactory.Options newOptions = new BitmapFactory.Options();

            newOptions.inJustDecodeBounds = false;

            newOptions.inSampleSize = sampleSize;
            newOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            newOptions.inPurgeable = true;

            InputStream inputStream = null;
            try {
                // A content stream cannot be rewound after the bounds decode, so the URI is opened
                // anew; a FileNotFoundException here leaves the stream null and the result null.
                inputStream = contentResolver.openInputStream(uri);

            } catch (FileNotFoundException e) {
            }

            if (inputStream == null) {
                bitmap = null;
            } else {
                // InputStreamからバイトマップ生成
                Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream, null, newOptions);
                IOUtils.closeQuietly(inputStream);

                if (sourceBitmap == null) {
                    bitmap = null;
                } else {
                    // Bitmapサイズ
                    imageWidth = sourceBitmap.getWidth();
                    imageHeight = sourceBitmap.getHeight();

                    // 描画領域のサイズを算出
                    Matrix matrix = new Matrix();
                    // Scales the sampled bitmap to the box computed from the original size, so the
                    // aspect ratio of the box is kept.
                    float scaleX = (float) width / imageWidth;
                    float scaleY = (float) height / imageHeight;
                    matrix.postScale(scaleX, scaleY);
                    bitmap = Bitmap.createBitmap(sourceBitmap,
                            0,
                            0,
                            imageWidth,
                            imageHeight,
                            matrix,
                            true);
                }
            }
        }

        return bitmap;
    }

    /**
     * パスから読み込む
     * 
     * @param path SDカードへのパス
     * @return Bitmapに変換結果
     */
    public static Bitmap fromPath(String path) {
        // Full-size decode; BitmapFactory.decodeFile returns null when the file cannot be decoded
        // or the path is null.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * パスから読み込んで、リサイズ
     * 
     * @param path SDカードへのパス
     * @param newWidth 目的幅
     * @param newHeight 目的高さ
     * @return Bitmapに変換結果
     */
    public static Bitmap fromPath(String path, int newWidth, int newHeight) {
        Bitmap bitmap = null;

        // Only a null path is rejected up front; an unreadable file gives a null bitmap from the
        // full decode further down.
        if (path == null) {
            bitmap = null;
        } else {
            // 表示する領域の縦横幅を取得
            int imageWidth = 0;
            int imageHeight = 0;
            int width = newWidth;
            int height = newHeight;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // 画像のサイズを計算
            BitmapFactory.decodeFile(path, options);

            // 画像のサイズ
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            // 描画領域の算出
            if (imageWidth > ((imageHeight * newWidth) / newHeight)) {
                // 描画領域の幅が広い場合
                width = (newWidth * imageWidth) / imageHeight;
                // In this method the box is derived differently: the wider branch makes its width
                // newWidth times the image's width-to-height ratio. For a 400x300 image into
                // 200x200, 200*400/300 = 266, giving a 266x200 box.
                height = newHeight;
            } else if (imageWidth < ((imageHeight * newWidth) / newHeight)) {
                // 描画領域の高さが広い場合
                height = (newHeight * imageHeight) / imageWidth;
                // The taller branch mirrors it, e.g. a 300x400 image into 200x200 gives
                // 200*400/300 = 266 and a 200x266 box.
                width = newWidth;
            } else {
                // 描画領域と画像のアスペクトが一致の場合
                width = newWidth;
                height = newHeight;
            }

            // 1/2単位の縮小スケールを求める
            int sampleSize = Integer.highestOneBit(Math.max(Math.max(imageWidth / width, imageHeight / height), 1));

            // The box here only picks the sample size: for 400x300 against 266x200, 400/266 = 1
            // and 300/200 = 1, so inSampleSize is 1 and the file is decoded at full size.
            BitmapFactory.Options newOptions = new BitmapFactory.Options();

            newOptions.inJustDecodeBounds = false;

            newOptions.inSampleSize = sampleSize;
            newOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            newOptions.inPurgeable = true;

            Bitmap sourceBitmap = BitmapFactory.decodeFile(path, newOptions);
            if (sourceBitmap == null) {
                bitmap = null;
            } else {
                // Bitmapサイズ
                imageWidth = sourceBitmap.getWidth();
                imageHeight = sourceBitmap.getHeight();

                // 描画領域のサイズを算出
                Matrix matrix = new Matrix();
                // Unlike the asset and URI variants, the scale uses newWidth and newHeight
                // directly, so the result comes out at newWidth by newHeight whatever the image's
                // ratio; 400x300 into 200x200 is scaled by 0.5 and 0.667.
                float scaleX = (float) newWidth / imageWidth;
                float scaleY = (float) newHeight / imageHeight;
                matrix.postScale(scaleX, scaleY);
                bitmap = Bitmap.createBitmap(sourceBitmap,
                        0,
                        0,
                        imageWidth,
                        imageHeight,
                        matrix,
                        true);
            }
        }

        return bitmap;
    }

    /**
     * リサイズ
     * 
     * @param bitmap リサイズ元Bitmap
     * @param newWidth 幅
     * @param newHeight 高サイズ
     * @return Bitmapに変換結果
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // 画像のサイズ
        int imageWidth = bitmap.getWidth();
        // A null bitmap throws NullPointerException at the first getWidth call, and newHeight must
        // be nonzero for the ratio test below.
        int imageHeight = bitmap.getHeight();
        int width = 0;
        int height = 0;

        // 描画領域の算出
        if (imageWidth > ((imageHeight * newWidth) / newHeight))
            // 描画領域の幅が広い場合
        {
            width = newWidth;
            height = Math.max((imageHeight * width) / imageWidth, 1);
        } else if (imageWidth < ((imageHeight * newWidth) / newHeight))
        // 描画領域の高さが広い場合
        {
            height = newHeight;
            width = Math.max((imageWidth * height) / imageHeight, 1);
        } else
        // 描画領域と画像のアスペクトが一致の場合
        {
            width = newWidth;
            height = newHeight;
        }

        // Same box as fromAssets but with no sampling step: a 400x300 bitmap into 200x200 gives a
        // 200x150 box and both scales 0.5. The source bitmap is only read.
        Matrix matrix = new Matrix();
        float scaleX = (float) width / imageWidth;
        float scaleY = (float) height / imageHeight;
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap,
                0,
                0,
                imageWidth,
                imageHeight,
                matrix,
                true);
    }

    /**
     * Bitmapを保存する
     * 
     * @param context コンテキスト
     * @param src BitmapSource
     * @param path ファイルパス
     * @return 成功: true, 失敗: false
     */
    public static boolean saveBitmap(Context context, Bitmap src, String path) {
        // Uses DEFAULT_COMPRESS_QUALITY, 90.
        return saveBitmap(context, src, path, DEFAULT_COMPRESS_QUALITY);
    }

    /**
     * Bitmapを保存する
     * 
     * @param context コンテキスト
     * @param src BitmapSource
     * @param path ファイルパス
     * @param quality 圧縮品質
     * @return 成功: true, 失敗: false
     */
    public static boolean saveBitmap(Context context, Bitmap src, String path, int quality) {
        // The parent directory must exist or be created first; a bare file name with no parent
        // directory makes createParentDirectory return false, so nothing is written and false is
        // returned.
        boolean result = createParentDirectory(new File(path));

        if (result) {
            result = false;
            OutputStream fos = null;
            try {
                // The bitmap is encoded as JPEG whatever the path's extension, and quality is
                // handed to compress, which expects 0 to 100; an existing file at the path is
                // replaced.
                fos = new FileOutputStream(path);
                src.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                // Reached only when opening, compressing and flushing threw nothing.
                result = true;
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            } finally {
                // Closing in finally releases the file on every path; an error from close is
                // ignored and leaves the result unchanged.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // nothing to do.
                    }
                }
            }
        }
        return result;
    }

    /**
     * Bitmapに丸角を設定する
     * 
     * @param bitmap ソースオブジェクト
     * @param pixels 丸角のピクセル
     * @return Bitmapに変換結果
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap roundedCornerBitmap = null;

        //
        // 引数のチェック
        // [パラメータ]
        // bitmap: not null
        //
        if (bitmap == null) {
            roundedCornerBitmap = null;
        } else {
            // The output is a new ARGB_8888 bitmap of the same size, so the corners can be
            // transparent even when the source has no alpha.
            roundedCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedCornerBitmap);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            float roundPx = pixels;

            paint.setAntiAlias(true);
            // Clears the canvas to fully transparent so everything outside the rounded shape stays
            // transparent.
            canvas.drawARGB(0, 0, 0, 0);

            // Draws the rounded rectangle as an opaque mask, with pixels used as both corner
            // radii.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps the source bitmap's pixels only where the destination already has
            // alpha, so the mask must be drawn before this mode is set and the bitmap after it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }

        return roundedCornerBitmap;
    }

    /**
     * ギャラリーへ保存
     * 
     * @param context コンテキスト
     * @param title タイトル
     * @param path ファイルパス
     */
    public static void putGallery(Context context, String title, String path) {
        // Inserts a row into MediaStore's external images table that points at an existing file
        // through the DATA column; the row is always typed image/jpeg with orientation 0.
        File file = new File(path);
        ContentResolver contentResolver = context.getContentResolver();
        // Initial capacity 7 matches the seven columns put below.
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        // DATE_TAKEN is the time of this call in milliseconds, not the file's own time.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        // File.length returns 0 for a missing file, so a wrong path still inserts a row with size
        // 0.
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * ファイルの親のディレクトリを作成する
     * 
     * @param file 対象となるファイル
     * @return 作成できたとき、あるいは親ディレクトリが存在する場合にtrue
     */
    private static final boolean createParentDirectory(File file) {
        // Returns true when the parent already exists or mkdirs creates it; false for a null file,
        // a file with no parent directory, or a failed mkdirs.
        boolean status = false;
        if (file != null) {
            File parentFolder = file.getParentFile();
            if (parentFolder != null) {
                if (parentFolder.exists()) {
                    status = true;
                } else {
                    status = parentFolder.mkdirs();
                }
            }
        }
        return status;
    }
}
