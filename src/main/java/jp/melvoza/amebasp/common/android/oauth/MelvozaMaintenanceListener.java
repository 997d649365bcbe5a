/*
 * Abstract listener that keeps the Activity it was built with for subclasses to use. The manager
 * may deliver callbacks on a pool thread rather than the UI thread.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

/**
 * 画面(Activity)に結び付いたリクエストリスナー
 *
 * @param <T> 結果の型
 */
public abstract class MelvozaMaintenanceListener<T> implements MelvozaOAuthRequestListener<T> {

	/** 結果を表示する画面 */
	protected final Activity activity;

	public MelvozaMaintenanceListener(Activity activity) {
		this.activity = activity;
	}
}
