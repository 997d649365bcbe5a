/*
 * Callback that NoticeDialogFragment invokes with its tag when dismissed.
 */
package jp.melvoza.nowsoku.dialog;

/**
 * ダイアログのタグをコールバックするインタフェースです。<br>
 * onDismiss() メソッドを実装します。
 */
public interface OnDismissListener {
    public abstract void onDismiss(String tag);
}
