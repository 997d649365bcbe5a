/*
 * Builds a name-to-ID map for one resource type by reflecting over the app's generated R inner
 * class.
 */
package jp.melvoza.amebasp.common.android.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリのRクラスからリソースIDを名前で引くユーティリティ
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * アプリの R.&lt;type&gt; の名前とIDの一覧を返す
	 * @param context コンテキスト
	 * @param type リソースの種類(drawable など)
	 * @return 名前からIDへのMap(Rクラスがない場合は空)
	 */
	public static Map<String, Integer> getResource(Context context, String type) {
		Map<String, Integer> resources = new HashMap<String, Integer>();
		try {
			// For package a.b and type drawable this loads a.b.R$drawable. An unknown package or
			// type makes forName fail, and the method then returns an empty map.
			Class<?> rClass = Class.forName(context.getPackageName() + ".R$" + type);
			for (Field field : rClass.getFields()) {
				// Only int fields are kept, so int[] fields such as styleable arrays are skipped.
				if (field.getType() == int.class) {
					resources.put(field.getName(), field.getInt(null));
				}
			}
		} catch (Exception e) {
			SpLog.d("ResourceUtil", "Rクラスの読み込みに失敗しました", e);
		}
		return resources;
	}
}
