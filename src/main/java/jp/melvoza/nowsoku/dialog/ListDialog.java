/*
 * Wraps an AlertDialog whose body is a layout of up to three option buttons and whose positive
 * button carries the cancel string. The caller sets the texts and a View.OnClickListener and hands
 * getDialog to an Activity as a managed dialog. Each tap dismisses that managed dialog by mId and
 * then forwards the chosen button to the listener.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import jp.melvoza.nowsoku.R;

/**
 * リストからの選択ダイアログ
 */
public class ListDialog implements View.OnClickListener, DialogInterface.OnClickListener {
	
	private final int mId;
	private final Button mButton1, mButton2, mButton3;
	private final View mBorder2;
	private boolean mIsItemClicked;
	private View.OnClickListener mOnClickListener;
	private final AlertDialog mDialog;
	/**
	 * Held weakly so this helper does not keep a finished Activity reachable. Once the Activity is
	 * collected, dismiss returns false and taps are ignored.
	 */
	private final WeakReference<Activity> mActivity;
	
	public ListDialog(final Activity activity, final int id) {
		mActivity = new WeakReference<Activity>(activity);
		mId = id;
		mDialog = new AlertDialog.Builder(activity).create();
		// The parent is null because the view goes to the dialog through setView and is not
		// attached to a container.
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_list, null);
		mButton1 = (Button)v.findViewById(R.id.dialog_list_btn1);
		mButton2 = (Button)v.findViewById(R.id.dialog_list_btn2);
		mButton3 = (Button)v.findViewById(R.id.dialog_list_btn3);
		mBorder2 = v.findViewById(R.id.dialog_list_border2);
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		mDialog.setView(v);
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE
				, activity.getString(R.string.dialog_select_camera_cancel), this);
	}
	
	protected final Activity getActivity() {
		return mActivity.get();
	}
	
	public Dialog getDialog() {
		return mDialog;
	}
	
	/**
	 * mId must be the id the Activity used for this managed dialog.
	 */
	public boolean dismiss() {
		final Activity activity = mActivity.get();
		if (activity == null) {
			return false;
		} else {
			// 実行中の Activity で onCreateDialog で生成した Dialog が存在する場合
			//  onCreateDialog で生成した Dialog ではなく
			// Activity が保持している Dialog が dismiss される。
			activity.dismissDialog(mId);
			return true;
		}
	}
	
	public ListDialog setTitle(int resId) {
		mDialog.setTitle(resId);
		return this;
	}
	
	public ListDialog setMessage1(int resId) {
		mButton1.setText(resId);
		return this;
	}
	
	public ListDialog setMessage2(int resId) {
		mButton2.setText(resId);
		return this;
	}
	
	/**
	 * Only this setter makes the third button and its divider visible, so dialogs with two options
	 * simply skip it.
	 */
	public ListDialog setMessage3(int resId) {
		mButton3.setText(resId);
		mButton3.setVisibility(View.VISIBLE);
		mBorder2.setVisibility(View.VISIBLE);
		return this;
	}
	
	public ListDialog setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
		return this;
	}
	
	/**
	 * The only dialog button here is the positive cancel button, so any tap on it just closes the
	 * dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
	}
	
	@Override
	public void onClick(View v) {
		// The listener gets the tapped Button itself, so it can switch on dialog_list_btn1 to
		// dialog_list_btn3. mIsItemClicked stays true from then on.
		if (dismiss()) {
			mIsItemClicked = true;
			if (mOnClickListener != null) {
				mOnClickListener.onClick(v);
			}
		}
	}
	
	/**
	 * Lets the caller tell an option choice apart from a cancel after the dialog closes.
	 */
	public boolean isItemClicked() {
		return mIsItemClicked;
	}
	
}
