/*
 * Shows a horizontal progress dialog and advances it one step per progress() call until dismiss().
 * mDialog and mCount are shared across the three methods; show must come first, since progress and
 * dismiss do nothing while mDialog is null.
 */
package jp.melvoza.nowsoku.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * プログレスダイアログ
 * プログレスダイアログの表示とカウントのみ。処理時間などの計測はおこなわず
 * キャンセル不可の場合はキャンセルされても再表示する
 */
public final class ProgressDialogUtil{

    private ProgressDialog mDialog = null;
    private int mCount;

    /**
     * プログレス表示
     *
     * @param context コンテキスト
     * @param text テキスト
     * @param cancel キャンセル可否フラグ
     * @param max プログレス上限
     */
    public void show(Activity context, String text, final boolean cancel, int max) {
        // Each call builds a new dialog and resets the count to 0.
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(max);
        mDialog.setProgress(0);
        mDialog.setTitle("処理中");
        mDialog.setMessage(text);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // When cancel is false, a back-press cancel immediately shows the same dialog
                // again, so it stays up until dismiss() is called.
                if (!cancel) {
                    mDialog.show();
                }
            }
        });
        mDialog.show();
        mCount = 0;
    }

    /**
     * カウントアップ。
     *
     * @return カウント
     */
    public int progress() {
        if (mDialog != null) {
            // With no dialog showing, the count is not advanced and the last value is returned.
            mCount++;
            mDialog.setProgress(mCount);
        }
        return mCount;
    }

    /**
     * プログレスの終了
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
            mCount = 0;
        }
    }
}
