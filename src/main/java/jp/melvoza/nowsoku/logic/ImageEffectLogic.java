package jp.melvoza.nowsoku.logic;

import android.graphics.Bitmap;

import jp.melvoza.imagelib.util.ImageEffectUtil;

/**
 * エフェクトを追加する.
 * 
 */
public final class ImageEffectLogic {

    private final ImageEffectUtil mUtil;

    /**
     * コンストラクタ.
     * 
     * @param util ImageEffectUtil の実装クラス.
     */
    public ImageEffectLogic(ImageEffectUtil util) {
        mUtil = util;
    }

    /**
     * 指定された画像にエフェクトを付ける.
     * 
     * @param org 画像
     * @param config 出力する Bitmap のフォーマット
     * @param effectName エフェクト
     * @return エフェクトが付けられた Bitmap
     */
    public Bitmap setEffect(Bitmap org, Bitmap.Config config, String effectName) {
        // The effect is applied to a mutable copy in the given config, so org is left untouched.
        Bitmap b = org.copy(config, true);
        return mUtil.setEffect(b, effectName);
    }

}
