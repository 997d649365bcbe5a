/*
 * Checks whether any installed activity can handle an intent. Only activities that match under
 * MATCH_DEFAULT_ONLY, that is, those declaring the default category, are counted.
 */
package jp.melvoza.nowsoku.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class PackageUtil {

	private PackageUtil() {
		
	}
	
	/**
	 * 指定されたIntentのActivityが存在するかチェック
	 * @param context
	 * @param intent
	 * @return
	 */
	public static boolean existActivity(final Context context, final Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !activities.isEmpty();
	}
	
}
