/*
 * Sorts a URL seen by the WebView into one of the UrlType codes. The checks run in a fixed order:
 * scheme, then a missing host, then the "app=swipe" parameter, then the domain, then the path. The
 * first check that gives a result wins. The String overloads parse the URL and defer to the Uri
 * version; one of them passes the result to a UrlType callback.
 */
package jp.melvoza.nowsoku.logic;

import android.net.Uri;

import jp.melvoza.nowsoku.utils.DLog;

/**
 * WebViewで遷移されるURLを解析する
 */
public final class UrlParser {

    public static final String TAG = "UrlParser";
    public static final boolean DEBUG = false;

    /**
     * The callback runs synchronously on the caller's thread, before this method returns.
     */
    public static void parse(final String url, UrlType result) {
        Uri uri = Uri.parse(url);
        int type = parse(uri);
        result.onUrlParsed(type, url, uri);
    }

    public static int parse(final String url) {
        Uri uri = Uri.parse(url);
        return parse(uri);
    }

    /**
     * URLを解析する
     *
     * @param uri URI
     * @return CODE
     */
    public static int parse(final Uri uri) {

        // ERROR is also what checkScheme and checkPath return for "no decision", and each step
        // tests for it to decide whether to go on.
        int code = UrlType.CODE_URL_ERROR;
        if (uri == null || uri.equals(Uri.EMPTY)) {
            return code;
        }

        DLog.d(TAG, "url scheme = %s, host = %s, path = %s, query = %s",
                uri.getScheme(), uri.getHost(), uri.getPath(), uri.getQuery());

        String scheme = uri.getScheme();
        String host   = uri.getHost();

        // スキーム確認
        code = checkScheme(scheme, host);
        if (code != UrlType.CODE_URL_ERROR) {
            return code;
        }

        // URIs without a host, such as "mailto:" ones, stay ERROR.
        if (host == null) {
            return code;
        }

        // スワイプアプリで開きたいリンク先
        String app = uri.getQueryParameter("app");
        // Checked before the domain, so "app=swipe" makes a link on any host SWIPE.
        if ("swipe".equals(app)) {
            code = UrlType.CODE_URL_SWIPE;
            return code;
        }

        // now.melvoza.jpドメインではない場合は別ドメインとみなす。
        if (!host.endsWith("now.melvoza.jp")) {
            code = UrlType.CODE_URL_OTHER_DOMAIN;
            return code;
        }

        // パスを確認
        final String path = uri.getPath();
        code = checkPath(path);
        if (code != UrlType.CODE_URL_ERROR) {
            return code;
        }

        // Own-domain URLs whose path matches no known prefix fall back to NOW.
        code = UrlType.CODE_URL_NOW;

        return code;
    }

    private static int checkScheme(String scheme, String host) {
        int code = UrlType.CODE_URL_ERROR;
        if ("file".equals(scheme)) {
            // file schemeの場合、API判定不要
            code = UrlType.CODE_FILE_LOCAL;
        } else if ("nowsokuApi".equalsIgnoreCase(scheme)) {
            // The scheme is compared ignoring case, but the host must match exactly.
            if ("openModal".equals(host)) {
                code = UrlType.CODE_URL_NOWSOKUAPI_OPEN_MODAL;
            } else if ("openSwipeModal".equals(host)) {
                code = UrlType.CODE_URL_NOWSOKUAPI_OPEN_SWIPE_MODAL;
            } else if ("changeTab".equals(host)) {
                code = UrlType.CODE_URL_NOWSOKUAPI_CHANGE_TAB;
            } else if ("openImageSelector".equals(host)) {
                code = UrlType.CODE_URL_NOWSOKUAPI_OPEN_IMAGE_SELECTOR;
            } else if ("openBrowser".equals(host)) {
                code = UrlType.CODE_URL_NOWSOKUAPI_OPEN_BROWSER;
            }
        }
        return code;
    }

    private static int checkPath(String path) {

        int code = UrlType.CODE_URL_ERROR;
        if (path == null || path.equals("") || path.equals("/")) {
            code = UrlType.CODE_URL_MY_NOW;
            return code;
        }

        // The order matters because these are prefix tests: "/now/searches" comes before
        // "/now/search", and "/now/campaignlist" before "/now/campaign". For example,
        // "/now/searches/1" gives NETA_BATTLE, and "/now/search?q=a" gives SEARCH.
        if (path.startsWith("/now/searches")) {
            code = UrlType.CODE_URL_NETA_BATTLE;

        } else if (path.startsWith("/now/campaignlist")) {
            code = UrlType.CODE_URL_NOW_HIROBA;

        } else if (path.startsWith("/now/campaign")) {
            code = UrlType.CODE_URL_CAMPAIGN;

        } else if (path.startsWith("/now/search")) {
            code = UrlType.CODE_URL_SEARCH;

        } else if (path.startsWith("/now/app/login") || path.startsWith("/displayLogin")) {
            code = UrlType.CODE_URL_LOGIN;

        } else if (path.startsWith("/now/app/dialog_login")) {
            code = UrlType.CODE_URL_DIALOG_LOGIN;

        } else if (path.startsWith("/comment_to")) {
            code = UrlType.CODE_URL_COMMENT;
        }

        return code;
    }

    private UrlParser() {
        // NOP
    }
}
