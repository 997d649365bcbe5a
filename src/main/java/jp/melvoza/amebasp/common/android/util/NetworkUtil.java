/*
 * Reports whether the device has a connected active network by asking the connectivity system
 * service.
 */
package jp.melvoza.amebasp.common.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク状態のユーティリティ
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * ネットワークに接続しているか
	 * @param context コンテキスト
	 * @return 接続している場合true
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and an absent active network both count as not connected, so the
		// method returns false instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
