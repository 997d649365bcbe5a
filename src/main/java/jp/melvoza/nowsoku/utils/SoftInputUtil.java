/*
 * Closes the on-screen keyboard for the window that the given view belongs to, found through the
 * view's window token.
 */
package jp.melvoza.nowsoku.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class SoftInputUtil {

	private SoftInputUtil() {

	}

	public static void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
