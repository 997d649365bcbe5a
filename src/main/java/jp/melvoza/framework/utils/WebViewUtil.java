package jp.melvoza.framework.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * WebViewの控えめなUtil
 */
public class WebViewUtil {

	protected WebViewUtil() { }
	
	/**
	 * WebViewの基本の設定をします。<br>
	 * 設定されるもの
	 * <ul>
	 * <li> JS許可
	 * <li> 位置情報許可
	 * <li> JSからのwindow.open許可
	 * <li> 自動画像読込
	 * <li> Plugin有効
	 * <li> ズーム許可
	 * <li> データベース有効
	 * <li> DOMストレージ有効
	 * <li> アプリケーションキャッシュ有効
	 * <li> 8MBキャッシュ
	 * <li> ファイルアクセス許可
	 * <li> キャッシュモード設定
	 * <li> 特定機種でのパスワード保存無効
	 * </ul>
	 * @param context Activityコンテキスト
	 * @param webView WebViewのインスタンス
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void applyBaseWebSettings(final Context context, final WebView webView) {
		WebSettings settings = webView.getSettings();

		/* JS許可 */
		settings.setJavaScriptEnabled( true );
		
		/* 位置情報許可 */
		settings.setGeolocationEnabled( true );
		
		/* JSからのwindow.openを許可 */
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		/* 自動画像読込 */
		settings.setLoadsImagesAutomatically(true);
		
		/* Plugin ONにする */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Level 8 is where setPluginState is available, so older releases use the boolean
			// setter.
			settings.setPluginsEnabled( true );
		}
		else {
			settings.setPluginState( WebSettings.PluginState.ON );
		}

		/* ズーム許可 */
		settings.setSupportZoom(true);
		
		/* データベース */
		settings.setDatabaseEnabled(true);
		// The database and app cache paths are built from the package name so each app gets its
		// own directory.
		settings.setDatabasePath("/data/data/" + context.getPackageName() + "/database");
		
		/* DOMストレージ */
		settings.setDomStorageEnabled(true);
		
		/* Webキャッシュ */
		settings.setAppCacheMaxSize(1024 * 1024 * 8); // 8MB
		settings.setAppCachePath("/data/data/" + context.getPackageName() + "/cache");
		settings.setAppCacheEnabled(true);
		
		/* ファイルアクセスとキャッシュモード */
		settings.setAllowFileAccess(true);
		// Level 11 splits the cache mode constants, so the matching value is chosen for each
		// release range.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			settings.setCacheMode( WebSettings.LOAD_NORMAL );
		} else {
			settings.setCacheMode( WebSettings.LOAD_DEFAULT );
		}
		
		String ua = settings.getUserAgentString();  
		
		 /* P-07C、003P、P-01Dではパスワード保存を無効にする */
		if ( ua != null && (ua.contains("P-07C") || ua.contains("003P") || ua.contains("P-01D"))) {
			settings.setSavePassword(false);
		}
		
		/* スクロールバーをオーバーレイ表示にする */
		webView.setVerticalScrollbarOverlay(true);

	}
	
	/**
	 * ユーザーエージェントを設定する.
	 * @param webview
	 * @param userAgent
	 */
	public static void setUserAgent(final WebView webview, final String userAgent) {
		WebSettings settings = webview.getSettings();
		settings.setUserAgentString(userAgent);
	}
	
	/**
	 * The suffix is appended directly with no separator, so the caller must include any leading
	 * space.
	 */
	public static void addUserAgent(final WebView webview, final String userAgent) {
		WebSettings settings = webview.getSettings();
		settings.setUserAgentString(settings.getUserAgentString() + userAgent);
	}
	
	/**
	 * OSバージョンに応じたユーザーエージェントを取得。
	 * @param context
	 * @return OS Version & Device name
	 */
	public static String getUserAgent(final Context context) {
		// A temporary WebView is created only to read the default user agent and is destroyed
		// right after, so this must run on the UI thread.
		WebView webview = new WebView(context);
		WebSettings settings = webview.getSettings();
		String ua = settings.getUserAgentString();
		webview.destroy();
		return ua;
	}
	
	/**
	 * リファラをつけてURL呼び出し
	 * @param webView
	 * @param url
	 * @param referer
	 */
	public static void loadUrl(WebView webView, String url, String referer) {
		// The header map overload of loadUrl needs level 8, so older releases and a null referer
		// load without a Referer.
		if (	Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
			&& referer != null
		) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Referer", referer);
			webView.loadUrl(url, headers);
		} else {
			webView.loadUrl(url);
		}
	}
}
