/*
 * Hosts LoginDialog in a DialogFragment that handles the dialog's taps itself. The login button
 * asks an AbstractFragmentActivity host to log in and leaves the dialog open. The close button,
 * the dummy view and the back key dismiss it.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.AbstractFragmentActivity;
import jp.melvoza.nowsoku.utils.DLog;

public class LoginDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

	public static final boolean DEBUG = false;
	public static final String TAG = "LoginDialogFragment";

	private LoginDialog mLoginDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mLoginDialog = onCreateDialog();
		mLoginDialog.setOnKeyListener(this);
		// The dialog is not cancelable, so closing it relies on the explicit handlers below.
		setCancelable(false);
		return mLoginDialog;
	}

	/**キー操作のリスナー**/
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the down event acts, so one back press dismisses once. Returning false leaves the
		// event unconsumed.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_BACK)) {
			// dismissAllowingStateLoss avoids an exception when this runs after the Activity has
			// saved its state.
			dismissAllowingStateLoss();
		}
		return false;
	}

	public static LoginDialogFragment newInstance() {
		return new LoginDialogFragment();
	}

	/**
	 * This overload is called by onCreateDialog(Bundle) and makes this fragment the click
	 * listener.
	 */
	public LoginDialog onCreateDialog() {
		return new LoginDialog.Builder(getActivity())
				.setOnClickListener(this)
				.create();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.dialog_login_btn:
				Activity activity = getActivity();
				// Login goes through the host Activity, so with any other host the tap does
				// nothing.
				if (activity instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity)activity).login();
				}
				break;
			case R.id.dialog_login_close:
			case R.id.dialog_login_dummy:
				dismissAllowingStateLoss();
				break;
			default:
				DLog.critical(TAG, "unknown button : %d", v.getId());
		}
	}

}
