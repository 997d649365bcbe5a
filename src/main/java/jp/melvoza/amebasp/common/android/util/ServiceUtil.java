/*
 * Keeps one process-wide Activity reference in a public static field and checks whether a given
 * service class is among the running services.
 */
package jp.melvoza.amebasp.common.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

/**
 * サービスからActivityを使うためのユーティリティ
 */
public final class ServiceUtil {

	/** 最初に作られたMelvozaOAuthClientActivity。サービス・レシーバから使う */
	public static Activity holdActivity = null;

	private ServiceUtil() {
	}

	/**
	 * サービスが起動中か
	 * @param context コンテキスト
	 * @param serviceClass サービスのクラス
	 * @return 起動中の場合true
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. A match is a service whose fully
		// qualified class name equals serviceClass's name.
		for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
