package jp.melvoza.amebasp.common.android.util;

import android.content.Context;

/**
 * IS_MELVOZA の場合にトークンファイルを置くコンテキストを返すユーティリティ
 */
public final class ContextUtil {

	private ContextUtil() {
	}

	/**
	 * アメーバアプリのホームのコンテキストを返す。そのパッケージ名はこのツリーにないので、
	 * 渡されたコンテキストをそのまま使う。
	 * @param context コンテキスト
	 * @return トークンファイルを置くコンテキスト
	 */
	public static Context getMelvozaSPHomeContext(Context context) {
		// Returns the argument itself, so token files go to the caller's own private storage.
		return context;
	}
}
