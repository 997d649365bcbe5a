/*
 * Callback pair for positive and negative clicks, each receiving an int id.
 */
package jp.melvoza.nowsoku.dialog;

public interface OnButtonClickListener2 {

    public abstract void onPositiveClicked(int id);

    public abstract void onNegativeClicked(int id);
}
