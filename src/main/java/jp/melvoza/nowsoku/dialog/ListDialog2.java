/*
 * Offers the same API as ListDialog but renders the options as a single-choice list. The texts
 * added by setMessage1 to setMessage3 collect in mItems, and getDialog turns them into list items
 * with a cancel button. A selected index becomes a View carrying the matching dialog_list_btn id,
 * so listeners written for ListDialog work unchanged.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * リストからの選択ダイアログ
 */
public class ListDialog2 implements View.OnClickListener, DialogInterface.OnClickListener {
	
	private static final String TAG = ListDialog2.class.getSimpleName();
	
	private final int mId;
	private View.OnClickListener mOnClickListener;
	private final Application mApp;
	private final WeakReference<Activity> mActivity;
	private final AlertDialog.Builder mBuilder;
	private final List<CharSequence> mItems = new ArrayList<CharSequence>();
	
	public ListDialog2(final Activity activity, final int id) {
		// Strings are resolved through the Application, so resolving them does not depend on the
		// weakly held Activity.
		mApp = activity.getApplication();
		mActivity = new WeakReference<Activity>(activity);
		mId = id;
		mBuilder = DialogUtil.build(activity);
	}
	
	public Dialog getDialog() {
		// Each call reapplies the current items to the same builder, so set the texts first. Item
		// 0 starts out checked.
		final CharSequence[] items = new CharSequence[mItems.size()];
		return mBuilder.setSingleChoiceItems(mItems.toArray(items), 0, this)
				.setPositiveButton(R.string.dialog_select_camera_cancel, this)
				.create();
	}
	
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
	
	public ListDialog2 setTitle(int resId) {
		mBuilder.setTitle(resId);
		return this;
	}
	
	public ListDialog2 setMessage1(int resId) {
		// Items are inserted by position, so the setters must be called in order. On an empty
		// list, calling setMessage2 first throws IndexOutOfBoundsException, while calling 1, 2 and
		// 3 in turn yields [first, second, third].
		mItems.add(0, mApp.getText(resId));
		return this;
	}
	
	public ListDialog2 setMessage2(int resId) {
		mItems.add(1, mApp.getText(resId));
		return this;
	}
	
	public ListDialog2 setMessage3(int resId) {
		mItems.add(2, mApp.getText(resId));
		return this;
	}
	
	public ListDialog2 setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
		return this;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Button constants are negative and list positions start at 0, so which separates a cancel
		// from a choice.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dismiss();
		} else {
			onSelectItem(which);
		}
	}
	
	private void onSelectItem(int which) {
		int id;
		switch (which) {
			case 0:
				id = R.id.dialog_list_btn1;
				break;
			case 1:
				id = R.id.dialog_list_btn2;
				break;
			case 2:
				id = R.id.dialog_list_btn3;
				break;
			default:
				DLog.critical(TAG, "illegal button : %d", which);
				return;
		}
		// This bare View only carries the id and is never shown. Passing it to onClick runs the
		// same dismiss-then-forward path as a button tap in ListDialog.
		View v = new View(mActivity.get());
		v.setId(id);
		onClick(v); // ボタンクリックを呼び出し
	}
	
	@Override
	public void onClick(View v) {
		// The listener is called only when the Activity still exists and the dismiss has run.
		if (dismiss() && mOnClickListener != null) {
			mOnClickListener.onClick(v);
		}
	}
	
}
