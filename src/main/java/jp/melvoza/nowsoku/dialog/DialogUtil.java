/*
 * Static helpers shared by the dialogs: an AlertDialog.Builder themed for the running platform
 * version, and a single reusable listener that closes whichever dialog its button belongs to.
 */
package jp.melvoza.nowsoku.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

public final class DialogUtil {
	
	private DialogUtil() {}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static AlertDialog.Builder build(Context context) {
		android.app.AlertDialog.Builder builder; 
		// The themed constructor needs Honeycomb, so older versions fall back to the default
		// theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(context);
		} else {
			builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		}
		
		return builder;
	}
	
	/**
	 * The listener holds no state, so one instance serves every dialog.
	 */
	private static final DialogInterface.OnClickListener BTN_DIALOG_DISMISS_LISTENER = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}; 
	
	public static DialogInterface.OnClickListener getBtnDialogDismissListener() {
		return BTN_DIALOG_DISMISS_LISTENER;
	}
	
}
