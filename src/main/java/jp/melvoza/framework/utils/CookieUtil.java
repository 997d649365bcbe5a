package jp.melvoza.framework.utils;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * クッキーを処理するに関して、ユーティリティクラスです。
 * 
 *
 */
public class CookieUtil {

    /**
     * Cookieの値を文字列の形で取得する
     * 
     * @param context
     * @param uri URL
     * @return Cookieの値
     */
    public static String getCookieToString(Context context, String uri) {

        // CookieSyncManager の初期化（CookieSyncManager の Singleton 化）
        CookieSyncManager.createInstance(context);

        // Cookie の読み込み（ファイル→メモリ）＆ クリーンアップ
        CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
        // Syncs, then waits 100 ms to give the sync time to take effect before reading.
        cookieSyncMngr.sync();
        SystemClock.sleep(100);

        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(uri);
    }
    
    /**
     * 指定したドメインにCookieを設定
     * 
     * @param context
     * @param uri URL
     * @param key Cookieのキー
     * @param value Cookieの値
     */
    public static void addCookie(Context context, String uri, String key, String value) {
    	init(context);
    	
        CookieManager cookieManager = CookieManager.getInstance();
        // Written as a single "key=value" pair with no path or expiry attributes.
        cookieManager.setCookie(uri, key + "=" + value);

    	save();
    }

    /**
     * 指定したドメインに対して全てのCookieをList形式で取得する
     * 
     * @param context
     * @param uri ドメイン
     * @return Cookieの値リスト
     */
    public static List<BasicClientCookie> getCookie(Context context, String uri) {

        // CookieSyncManager の初期化（CookieSyncManager の Singleton 化）
        CookieSyncManager.createInstance(context);

        // Cookie の読み込み（ファイル→メモリ）＆ クリーンアップ
        CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
        cookieSyncMngr.sync();
        SystemClock.sleep(100);

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(uri);
        Uri uriClass = Uri.parse(uri);
        String domain = uriClass.getHost();

        List<BasicClientCookie> result = new ArrayList<BasicClientCookie>();
        if (cookies != null) {
            String[] splitCookiesArray = cookies.split(";");
            for(String strTmp : splitCookiesArray) {
                // The split limit of 2 keeps values that contain '='. Pieces with no '=' are
                // skipped.
                String[] str = strTmp.trim().split("=", 2);
                if (str.length == 2) {
                	BasicClientCookie cookie = new BasicClientCookie(str[0], str[1]);
                	// Every cookie gets the request host as its domain and "/" as its path, since
                	// getCookie returns only name and value.
                	cookie.setDomain(domain);
                	// Marked as given by the site, so that it also goes to the domain's subdomains.
                	cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domain);
                	cookie.setPath("/");
                    result.add(cookie);
                }
            }
        }
        return result;
    }
    
    /**
     * 指定したドメインに対して全てのCookieを削除する
     * 
     * @param context
     * @param uri ドメイン
     */
    public static void removeCookie(Context context, String... uri) {

    	// 対象URIの指定がない場合
        if (uri == null || uri.length < 1) {
        	// An empty or null list of uris returns without touching the cookie store.
        	return;
        }

    	init(context);

        CookieManager cookieManager = CookieManager.getInstance();

        for (String url : uri) {
	        String cookies = cookieManager.getCookie(url);
	
	        if (cookies == null || "".equals(cookies)) {
	        	continue;
	        }
	
	        String[] splitCookiesArray = cookies.split(";");
	        for(String strTmp : splitCookiesArray) {
	            String[] str = strTmp.trim().split("=");
	            // Each cookie name is overwritten with an empty value for that url.
	            cookieManager.setCookie(url,str[0] + "=;");
	        }
        }
        save();
    }
    
    /**
     * Cookiesを初期化する。
     * 
     * @param context
     */
    public static void removeAllCookie(Context context) {

    	init(context);
    	
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears cookies for every domain, not only one.
        cookieManager.removeAllCookie();

    	save();
    }
    
    /**
     * 指定したドメインからCookieを取得する
     * 
     * @param context
     * @param uri URL
     * @return Cookie文字列
     */
    public static String getCookieStr(Context context, String uri) {
    	// Same as getCookieToString; returns null when there are no cookies for the uri.
    	init(context);
        
    	CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(uri);
    }
    
    /**
     * Cookiesを初期化する
     * 
     * @param context
     */
    private static void init(Context context) {
        // CookieSyncManager の初期化（CookieSyncManager の Singleton 化）
        CookieSyncManager.createInstance(context);
        // Cookie の読み込み（ファイル→メモリ）＆ クリーンアップ
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        // Every public method that writes calls this first so that the CookieSyncManager instance
        // exists.
        cookieSyncManager.sync();
        SystemClock.sleep(100);
    }
    
    
    /**
     * 設定したCookiesを保存する
     */
    private static void save() {
        // Cookie の読み込み（ファイル→メモリ）＆ クリーンアップ
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        cookieSyncManager.sync();
        SystemClock.sleep(100);
        // Cookie の書き込み（メモリ→ファイル）
        cookieSyncManager.startSync();

    }
}
