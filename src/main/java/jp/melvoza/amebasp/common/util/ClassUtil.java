package jp.melvoza.amebasp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * JSONから読んだ値(BigDecimal, String, Map, List)を目的の型に合わせるユーティリティ
 */
public final class ClassUtil {

	private ClassUtil() {
	}

	/**
	 * 値を指定した型に変換する。nullはnullのまま返す。
	 * @param value 値
	 * @param type 変換後の型
	 * @return 変換した値
	 */
	@SuppressWarnings("unchecked")
	public static <T> T adjustObjectType(Object value, Class<T> type) {
		if (value == null) {
			return null;
		}
		// Each call uses a new JSON instance. Conversion errors from JSONIC reach the caller.
		return (T) new JSON().convert(value, type);
	}

	/**
	 * Mapのリストを指定した型のリストに変換する。nullはnullのまま返す。
	 * @param mapList Mapのリスト
	 * @param type 要素の型
	 * @return 変換したリスト
	 */
	public static <T> List<T> convertMapListToFlatList(List<Map<String, Object>> mapList, Class<T> type) {
		if (mapList == null) {
			return null;
		}
		// A null element becomes a null entry, so the result always has the same length and order
		// as the input.
		List<T> list = new ArrayList<T>(mapList.size());
		for (Map<String, Object> map : mapList) {
			list.add(adjustObjectType(map, type));
		}
		return list;
	}
}
