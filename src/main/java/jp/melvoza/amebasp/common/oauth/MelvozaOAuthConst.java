/*
 * Loads application settings once, when the class initializes, from the melvozaSP resource bundle
 * and from an environment bundle chosen by its MODE value, and exposes them as public constants.
 * Java runs static initializers in textual order, so the static block that sets
 * configResourceBundle must stay after MODE and before every field that reads that bundle.
 * Required keys go through getPropertyString, and optional ones go through the null-returning or
 * defaulting helpers. Boolean flags whose keys are absent parse to false.
 */
package jp.melvoza.amebasp.common.oauth;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.melvoza.amebasp.common.notification.NotificationConst;

/**
 * Melvoza OAuth認証用定数クラス
 */
public class MelvozaOAuthConst {

	/**文字コード*/
	public static final String CHARCODE = "UTF-8";

	/** 通常設定　リソースバンドル */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("melvozaSP");

	// モード
	public static final String MODE = getPropertyString(resourceBundle, "MODE");

	/** Melvoza かどうか */
	public static final boolean IS_MELVOZA = Boolean.parseBoolean(getPropertyString(resourceBundle, "IS_MELVOZA"));

	/** Melvoza ゲスト機能の有効・無効 */
	public static final boolean VISITOR_ENABLE = Boolean.parseBoolean(getPropertyStringOrNull(resourceBundle,
			"VISITOR_ENABLE"));

	/** OAuth認証画面の表示・非表示 */
	public static final boolean AUTH_DISPLAY_VISIBLE = Boolean.parseBoolean(getPropertyStringOrNull(resourceBundle,
			"AUTH_DISPLAY_VISIBLE"));

	/** デバッグモード */
	public static final boolean IS_DEBUG = Boolean.parseBoolean(getPropertyStringOrNull(resourceBundle, "IS_DEBUG"));

	/** プリファレンスを外部ストレージ（SDカード）に保存 */
	public static final boolean SD_ENABLE = Boolean.parseBoolean(getPropertyStringOrNull(resourceBundle,"SD_ENABLE"));

	/**受信間隔　**/
	public static final int RECEIVE_INTERVAL =Integer.parseInt(getPropertyStringOrConst(resourceBundle,"RECEIVE_INTERVAL", String.valueOf(NotificationConst.DEFAULT_RECEIVE_INTERVAL)));

	/**リダイレクトURL**/
	public static final String REDIRECT_URL = getPropertyStringOrNull(resourceBundle,"REDIRECT_URL");

	/** 環境毎設定　リソースバンドル */
	private static ResourceBundle configResourceBundle;

	static {
		// モードに応じた環境毎設定を読み込む
		if ("product".equals(MODE)) {
			configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_product");
		} else if ("staging".equals(MODE)) {
			configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_staging");
		} else if ("sap".equals(MODE)) {
			configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_sap");
		} else {
			// Any MODE other than the three known values, for example "dev", falls back to the
			// staging bundle, so a mistyped mode loads staging settings without an error.
			configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_staging");
		}
	}

	/** application scheme */
	public static final String APPLICATION_SCHEME = getPropertyString(resourceBundle, "APPLICATION_SCHEME");

	/** user agent */
	public static final String USER_AGENT = getPropertyString(resourceBundle, "USER_AGENT");

	/** OAuth URL*/
	public static final String OAUTH_SERVER_URL = getPropertyString(configResourceBundle, "OAUTH_SERVER_URL");

	/** OAuth TOKEN URL */
	public static final String OAUTH_TOKEN_URL = OAUTH_SERVER_URL + getPropertyString(configResourceBundle, "OAUTH_TOKEN_URL");

	/** NEW USER REGIST URL */
	public static final String NEW_USER_REGIST_URL = getPropertyString(configResourceBundle, "NEW_USER_REGIST_URL");

	/**empty mail to */
	public static final String EMPTY_MAIL_TO = getPropertyString(configResourceBundle, "EMPTY_MAIL_TO");

	/**client id */
	public static final String MELVOZA_CLIENT_ID = getPropertyString(resourceBundle, "MELVOZA_CLIENT_ID");

	/** client secret */
	public static final String MELVOZA_CLIENT_SECRET = getPropertyString(resourceBundle, "MELVOZA_CLIENT_SECRET");

	/**SCOPE*/
	public static final String MELVOZA_SCOPE = getPropertyString(configResourceBundle, "MELVOZA_SCOPE");

	/**AMEGOLD client id */
	public static final String AMEGOLD_CLIENT_ID = getPropertyString(resourceBundle, "AMEGOLD_CLIENT_ID");

	/** AMEGOLD client secret */
	public static final String AMEGOLD_CLIENT_SECRET = getPropertyString(resourceBundle, "AMEGOLD_CLIENT_SECRET");

	/**AMEGOLD SCOPE*/
	public static final String AMEGOLD_SCOPE = getPropertyString(configResourceBundle, "AMEGOLD_SCOPE");

	/**SPポイント用SCOPE*/
	public static final String SPPOINT_SCOPE = getPropertyString(configResourceBundle, "SPPOINT_SCOPE");

	/**通信時のタイムアウト時間*/
	public static final int CONNECTION_TIMEOUT = Integer.parseInt(getPropertyStringOrConst(resourceBundle,"CONNECTION_TIMEOUT",
			getPropertyString(configResourceBundle, "DEFAULT_CONNECTION_TIMEOUT")));

	/**通信時のソケットタイムアウト時間*/
	public static final int SOCKET_TIMEOUT = Integer.parseInt(getPropertyStringOrConst(resourceBundle,
			"SOCKET_TIMEOUT", getPropertyString(configResourceBundle, "DEFAULT_SOCKET_TIMEOUT")));

	/**
	 * コンストラクタ：private
	 */
	private MelvozaOAuthConst() {
	}

	/**
	 * Reads a required key. ResourceBundle.getString throws MissingResourceException when the key
	 * is absent, and because these calls run in static initializers, the failure shows up as
	 * ExceptionInInitializerError on first use of the class.
	 */
	private static String getPropertyString(ResourceBundle resourceBundle, String key) {
		// Trimming means a value such as "true " still parses as true, and numeric values parse
		// without stray spaces.
		return resourceBundle.getString(key).trim();
	}

	/**
	 * Reads an optional key and returns null when it is absent. Boolean.parseBoolean yields false
	 * for null, so a missing flag such as IS_DEBUG means disabled.
	 */
	private static String getPropertyStringOrNull(ResourceBundle resourceBundle, String key) {
		String value = null;
		try {
			// A key that is present but blank gives the empty string, not null.
			value = resourceBundle.getString(key).trim();
		} catch (MissingResourceException e) {
			// 定義していない場合
		}
		return value;
	}

	/**
	 * Falls back to defaultValue only when the key is absent. The caller evaluates defaultValue
	 * before the call, so the environment bundle must define DEFAULT_CONNECTION_TIMEOUT even when
	 * melvozaSP sets CONNECTION_TIMEOUT; with CONNECTION_TIMEOUT absent and the default "30000",
	 * the result is 30000.
	 */
	private static String getPropertyStringOrConst(ResourceBundle resourceBundle, String key, String defaultValue) {
		String property = getPropertyStringOrNull(resourceBundle, key);
		if (property == null) {
			property = defaultValue;
		}
		return property;
	}

}
