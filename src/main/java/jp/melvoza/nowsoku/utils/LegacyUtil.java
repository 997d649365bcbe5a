package jp.melvoza.nowsoku.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Workarounds for old devices.
 */
public final class LegacyUtil {

	private LegacyUtil() {

	}

	/**
	 * Only requests a collection; the VM may ignore it.
	 */
	public static void gc() {
		System.gc();
	}

	/**
	 * Queries a content Uri that was just written, so the provider has the new row before it is
	 * handed on.
	 */
	public static void queryContent(Context context, Uri uri) {
		// A null Uri is ignored. The cursor is closed at once, because only the query itself
		// matters.
		if (uri == null) {
			return;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c != null) {
			c.close();
		}
	}
}
