/*
 * Shows an alert dialog whose title, message and two button labels come from a Builder, and
 * reports button taps and dismissal to the hosting Activity. Builder.create hands its fields to
 * newInstance, which stores them in the fragment's argument Bundle. onCreateDialog reads them
 * back, so the dialog is rebuilt from the same values when the framework recreates the fragment.
 * Taps arrive at onClick and are forwarded, by tag and by request code, to whichever listener
 * interfaces the Activity implements.
 */
package jp.melvoza.nowsoku.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.melvoza.nowsoku.utils.DLog;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	
	public static final String TAG = AlertDialogFragment.class.getSimpleName();
	private static final String ARG_TITLE = "title";
	private static final String ARG_MSG = "message";
	private static final String ARG_POSI = "positiveButton";
	private static final String ARG_NEGA = "negativeButton";
	private static final String ARG_RC = "requestCode";
	
	/** {@link Builder#setRequestCode(int)} による設定。ボタンクリック時に int を渡したい場合に。 */
	private int mRequestCode;
	
	/**
	 * Only the Bundle carries the values, because fragment arguments survive recreation while a
	 * Builder reference would not. Unset strings are stored as null and an unset request code as
	 * 0.
	 */
	static AlertDialogFragment newInstance(AlertDialogFragment.Builder builder) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, builder.mTitle);
		args.putString(ARG_MSG, builder.mMessage);
		args.putString(ARG_POSI, builder.mPositiveButton);
		args.putString(ARG_NEGA, builder.mNegativeButton);
		args.putInt(ARG_RC, builder.mRequestCode);
		frag.setArguments(args);
		return frag;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		final String title = bundle.getString(ARG_TITLE);
		final String message = bundle.getString(ARG_MSG);
		final String positiveButton = bundle.getString(ARG_POSI);
		final String negativeButton = bundle.getString(ARG_NEGA);
		// The field is refilled here so the click callbacks see the request code again after
		// recreation.
		mRequestCode = bundle.getInt(ARG_RC);
		android.app.AlertDialog.Builder builder; 
		// The themed two-argument constructor needs Honeycomb, so older versions get the default
		// theme and newer ones the dark Holo theme; the lint suppression covers that newer API.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new android.app.AlertDialog.Builder(getActivity());
		} else {
			builder = new android.app.AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_DARK);
		}
		// A null value leaves that part out, so a dialog built without a negative label shows only
		// the positive button.
		if (title != null) {
			builder = builder.setTitle(title);
		}
		if (message != null) {
			builder = builder.setMessage(message);
		}
		if (positiveButton != null) {
			// This fragment listens to both buttons, and onClick tells them apart by which.
			builder = builder.setPositiveButton(positiveButton, this);
		}
		if (negativeButton != null) {
			builder = builder.setNegativeButton(negativeButton, this);
		}
		return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Notifies the Activity after every dismissal, whether by a button or otherwise, and
		// passes the fragment tag so one Activity can tell several dialogs apart.
		Activity activity = getActivity();
		if (activity instanceof OnDismissListener) {
			((OnDismissListener)activity).onDismiss(getTag());
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any value other than the two button constants is logged and otherwise ignored.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: 
				onClickBtnPositive();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onClickBtnNegative();
				break;
			default:
				DLog.critical(TAG, "illegal button : %d", which);
		}
	}
	
	private void onClickBtnPositive() {
		final Activity activity = getActivity();
		if (activity != null) {
			// The two checks run independently, so an Activity that implements both interfaces
			// gets two callbacks for one tap. The null check covers a tap that arrives after the
			// fragment has left its Activity.
			if (activity instanceof OnButtonClickListener) {
				((OnButtonClickListener)activity).onPositiveClicked(getTag());
			}
			if (activity instanceof OnButtonClickListener2) {
				((OnButtonClickListener2)activity).onPositiveClicked(mRequestCode);
			}
		}
	}
	
	private void onClickBtnNegative() {
		final Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof OnButtonClickListener) {
				((OnButtonClickListener)activity).onNegativeClicked(getTag());
			}
			if (activity instanceof OnButtonClickListener2) {
				((OnButtonClickListener2)activity).onNegativeClicked(mRequestCode);
			}
		}
	}
	
	
	/**
	 * These callbacks are keyed by the tag the fragment was shown with.
	 */
	public interface OnButtonClickListener {
		void onPositiveClicked(String tag);
		void onNegativeClicked(String tag);
	}
	
	/**
	 * Collects the dialog text from plain strings or resource ids, and each setter returns the
	 * builder so calls can be chained.
	 */
	public static class Builder {
		
		private final Resources mRes;
		private String
			mTitle,
			mMessage,
			mPositiveButton,
			mNegativeButton;
		private int mRequestCode;
		
		public Builder(Context context) {
			mRes = context.getResources();
		}
		
		/** タイトル文字列をセットする */
		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		
		/** タイトル文字列をセットする */
		public Builder setTitle(int resId) {
			// The resource is resolved at set time, so the fragment stores only plain text.
			mTitle = mRes.getString(resId);
			return this;
		}
		
		/** メッセージ文字列をセットする */
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}
		
		/** メッセージ文字列をセットする */
		public Builder setMessage(int resId) {
			mMessage = mRes.getString(resId);
			return this;
		}
		
		/** ボタン文字列(肯定)をセットする */
		public Builder setPositiveButton(String positiveButton) {
			mPositiveButton = positiveButton;
			return this;
		}
		
		/** ボタン文字列(肯定)をセットする */
		public Builder setPositiveButton(int resId) {
			mPositiveButton = mRes.getString(resId);
			return this;
		}
		
		/** ボタン文字列(否定)をセットする */
		public Builder setNegativeButton(String negativeButton) {
			mNegativeButton = negativeButton;
			return this;
		}
		
		/** ボタン文字列(否定)をセットする */
		public Builder setNegativeButton(int resId) {
			mNegativeButton = mRes.getString(resId);
			return this;
		}
		
		/** 
		 * リクエストコードを設定する
		 * onClick 時にコールバックで使用する
		 * @see {@link OnButtonClickListener2}
		 */
		public Builder setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}
		
		/**
		 * Creates the fragment without showing it; callers that rely on the tag callbacks must
		 * show it with a tag.
		 */
		public AlertDialogFragment create() {
			return newInstance(this);
		}
	}
	
}
