/*
 * Reads cookies from the WebView CookieManager after asking CookieSyncManager to sync. getCookie
 * scans the cookie header for one name, and getN applies it to a fixed site URL with the name N.
 */
package jp.melvoza.nowsoku.utils;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class CookieUtil {

	private static final String URL_MELVOZA = "http://melvoza.jp";
	
	private CookieUtil() {
		
	}
	
	/**
	 * 指定されたCookie名のCookie値の値を取得
	 * @param context
	 * @param urlString
	 * @param name
	 * @return
	 */
	public static String getCookie(final Context context, final String urlString, final String name) {
		sync(context);
		// Waits 100 ms after requesting the sync before reading.
		SystemClock.sleep(1000 / 10);
		final CookieManager manager = CookieManager.getInstance();

		final String allCookies = manager.getCookie(urlString);
		if (allCookies != null) {
			String token = null;
			for (final String cookie : allCookies.split(";")) {
				if (cookie.trim().startsWith(name + "=")) {
					// The result is the whole trimmed pair, not just the value: "a=1; N=xy" gives
					// "N=xy". It is null when the name is absent.
					token = cookie.trim();
					break;
				}
			}
			return token;
		}
		return null;
	}
	
	/**
	 * Cookieの同期
	 * @param context
	 */
	public static void sync(final Context context) {
		CookieSyncManager.createInstance(context);
		final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		cookieSyncManager.sync();
	}
	
	/**
	 * Cookie値Nの値を取得
	 * @param context
	 * @return
	 */
	public static String getN(final Context context) {
		return getCookie(context, URL_MELVOZA, "N");
	}
}
