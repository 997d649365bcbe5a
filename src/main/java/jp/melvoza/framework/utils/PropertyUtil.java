package jp.melvoza.framework.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Property系の処理を管理するクラス.
 */
public class PropertyUtil {
	
	
	private PropertyUtil() { }

	/**
	 * 指定されたパスのPropertyファイルのバンドルを取得する.
	 * @param path Propertyファイルのパス ('.properties'を外して下さい)
	 * @return バンドル(取得に失敗した場合はnull)
	 */
	public static ResourceBundle getBundle ( String path ) {
		ResourceBundle bundle = null;
		/* 取得 */
		try {
			// Any failure, including a missing bundle, is swallowed and reported to the caller as
			// null.
			bundle = ResourceBundle.getBundle( path );
		} catch (Exception e) { /* 握り潰す */ }
		/* ファイルが開けない場合はnullを返す */
		return bundle;
	}
	
	/**
	 * Propertyファイルから文字列を取得
	 * @param bundle バンドル
	 * @param key キー
	 * @return 値(先頭 or 末尾のスペースは削除されています)
	 */
	public static String getPropertyString( ResourceBundle bundle, String key ) {
		if (bundle == null) return null;
		// A missing key still throws MissingResourceException here; use getPropertyStringOrNull to
		// get null instead.
		return bundle.getString( key ).trim();
	}
	
	/**
	 * Propertyファイルから文字列を取得
	 * @param bundle バンドル
	 * @param key キー
	 * @return 値(先頭 or 末尾のスペースは削除されています。キーが無い場合nullを返します)
	 */
	public static String getPropertyStringOrNull( ResourceBundle bundle, String key ) {
		if (bundle == null) return null;
		
		String ret = null;
		try {
			// Values are trimmed, so a value of only spaces comes back as an empty string, not
			// null.
			ret = bundle.getString( key ).trim();
		} catch (MissingResourceException e) {	}
		
		return ret;
	}
	
	/**
	 * Propertyファイルから文字列を取得
	 * @param bundle バンドル
	 * @param key キー
	 * @param defaultValue 設定に存在しない場合、及びエラーの時に返される値
	 * @return 値(先頭 or 末尾のスペースは削除されています)
	 */
	public static String getPropertyStringOrConst( ResourceBundle bundle, String key, String defaultValue ) {
		// A null bundle also falls through to defaultValue, because getPropertyStringOrNull
		// returns null for it.
		String ret = getPropertyStringOrNull( bundle, key );
		/* 取得出来なければ第3引数を返す */
		if (ret == null) {
			return defaultValue;
		} else {
			return ret;
		}
	}
	
	
}
