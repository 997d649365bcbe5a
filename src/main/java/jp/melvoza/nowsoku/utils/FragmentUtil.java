/*
 * Null-guarded wrappers that show, hide or remove a fragment in a caller's transaction. Each
 * returns true when the operation was queued, or logs the given name and returns false when the
 * fragment is null. None of them commits the transaction, so the caller still must.
 */
package jp.melvoza.nowsoku.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public final class FragmentUtil {

	private static final String TAG = FragmentUtil.class.getSimpleName();

	private FragmentUtil() {

	}

	public static boolean show(FragmentTransaction ft, Fragment f, String name) {
		boolean result = false;
		if (f == null) {
			DLog.critical(TAG, "show : no fragment : %s", name);
		} else {
			ft.show(f);
			result = true;
		}
		return result;
	}

	public static boolean hide(FragmentTransaction ft, Fragment f, String name) {
		boolean result = false;
		if (f == null) {
			DLog.critical(TAG, "hide : no fragment : %s", name);
		} else {
			ft.hide(f);
			result = true;
		}
		return result;
	}

	public static boolean remove(FragmentTransaction ft, Fragment f, String name) {
		boolean result = false;
		if (f == null) {
			DLog.critical(TAG, "remove : no fragment : %s", name);
		} else {
			ft.remove(f);
			result = true;
		}
		return result;
	}
	
}
