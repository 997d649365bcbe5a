/*
 * Static helpers that load a bitmap from the app's assets and make resized, center-cropped square
 * or rotated copies. Each transform returns its input unchanged when allocating the new bitmap
 * throws OutOfMemoryError, so the result may be the same object as the argument and callers must
 * not recycle one without checking the other.
 */
package jp.melvoza.imagelib.grafitti.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BitmapUtil {
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private BitmapUtil() {}

    /**
     * assetsから画像の読み込み
     * @param pContext コンテキスト
     * @param pFileName ファイルネーム
     * @return 読み込んだ画像のビットマップ
     */
    public static Bitmap readBitmap(Context pContext, String pFileName) {
        InputStream Is = null;
        Bitmap BM = null;

        try {
            // The path is relative to the assets folder. Any failure, such as a missing file,
            // becomes an unchecked RuntimeException with a fixed message.
            Is = pContext.getAssets().open(pFileName);
            // BitmapFactory.decodeStream returns null for data it cannot decode, and that null is
            // returned as is.
            BM = BitmapFactory.decodeStream(Is);
        } catch (Exception e) {
            throw new RuntimeException("画像の読み込みに失敗しました。");
        }finally {
            // This runs on both the success and the failure path, and closeQuietly ignores a null
            // stream.
            IOUtils.closeQuietly(Is);
        }
        return BM;
    }

    /**
     * ビットマップのリサイズ
     * @param pSrcBitmap リサイズ対象のビットマップ
     * @param pResizeWidth リサイズ後の横サイズ
     * @param pResizeHeight リサイズ後の縦サイズ
     * @return リサイズ後のビットマップ
     */
    public static Bitmap resize(Bitmap pSrcBitmap, float pResizeWidth, float pResizeHeight) {


        // リサイズ実行
        try {
            // The casts truncate toward zero, so 99.9 becomes 99. Passing true enables filtering
            // for smoother scaling.
            return Bitmap.createScaledBitmap(pSrcBitmap, (int) pResizeWidth,(int) pResizeHeight, true);
        }catch (OutOfMemoryError e) {}

        return pSrcBitmap;
    }

    /**
     * ビットマップを正方形にカットする
     * @param pBitmap カット対象のビットマップ
     * @param pSquareLength カット後の正方形の1辺の長さ
     * @return カット後のビットマップ
     */
    public static Bitmap cropBitmap(Bitmap pBitmap, int pSquareLength) {
        final int w = pBitmap.getWidth();
        final int h = pBitmap.getHeight();
        int cropped_top = 0;
        int cropped_left = 0;
        // The side is the smallest of the request, the width and the height, and the offsets
        // center the square. For example, a 300x200 bitmap with a request of 256 gives side 200,
        // left (300-200)/2=50 and top 0.
        final int cropped_side = Math.min(pSquareLength, Math.min(w, h));

        if(w != cropped_side) {
            cropped_left = (w - cropped_side) / 2;
        }
        if(h != cropped_side) {
            cropped_top = (h - cropped_side) / 2;
        }

        try {
            return Bitmap.createBitmap(pBitmap, cropped_left, cropped_top, cropped_side, cropped_side);
        }catch (OutOfMemoryError e) {}

        return pBitmap;
    }

    /**
     * ビットマップを回転する
     * @param b 回転させたいビットマップ
     * @param deg 回転させる角度
     * @return 回転後のビットマップ
     */
    public static Bitmap rotate(Bitmap b, int deg){
        //回転角度が0の場合はそのまま
        if(deg == 0 || b == null)return b;

        final int w = b.getWidth();
        final int h = b.getHeight();

        //回転後のビットマップ
        Bitmap dest = null;

        //回転処理開始
        Matrix m = new Matrix();
        // createBitmap sizes its output to the rotated bounds, so a 90 degree turn of a 100x50
        // bitmap gives 50x100.
        m.setRotate(deg, w / 2f, h / 2f);

        try{
            dest = Bitmap.createBitmap(b,0,0,w,h,m,true);
        }catch(OutOfMemoryError e) {}

        // dest stays null only when the allocation above ran out of memory.
        if(dest == null) return b;
        return dest;
    }
}
