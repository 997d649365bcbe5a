/*
 * Lists the int codes UrlParser returns for each kind of URL and the callback it passes them to.
 * It also holds the query parameter names used for comment URLs.
 */
package jp.melvoza.nowsoku.logic;

import android.net.Uri;

/**
 * URLタイプを識別する
 */
public interface UrlType {

    public static final String QUERY_COMMENT_ENTRY_ID  = "entryId";
    public static final String QUERY_COMMENT_MELVOZA_ID  = "melvozaId";
    public static final String QUERY_COMMENT_ORIGINAL  = "original";
    public static final String QUERY_COMMENT_REPLY_NAME = "replyName";
    public static final String QUERY_COMMENT_QUOTE     = "quote";

    /**
     * Negative codes mean nothing to handle (ERROR) or a local file (-2); 0 means another domain.
     */
    public static final int CODE_URL_ERROR         = -1;
    public static final int CODE_URL_OTHER_DOMAIN  = 0;

    /**
     * Grouped by hundreds: 100s are own-domain pages, 200s login screens, 300s posting and
     * comments, 400 swipe, and 500s nowsokuApi actions named by the URI host.
     */
    public static final int CODE_URL_NOW             = 100;

    public static final int CODE_URL_SEARCH           = 121;
    public static final int CODE_URL_CAMPAIGN         = 120;
    public static final int CODE_URL_MY_NOW           = 101;
    public static final int CODE_URL_NETA_BATTLE      = 110;
    public static final int CODE_URL_NOW_HIROBA       = 122;
    public static final int CODE_URL_COMMENT          = 310;

    /** 認証画面(PC) */
    public static final int CODE_URL_LOGIN            = 200;

    /** 認証画面(SP) ダイアログ */
    public static final int CODE_URL_DIALOG_LOGIN    = 201;

    public static final int CODE_URL_NOWSOKUAPI_OPEN_MODAL     = 501;
    public static final int CODE_URL_NOWSOKUAPI_OPEN_SWIPE_MODAL   = 502;
    public static final int CODE_URL_NOWSOKUAPI_CHANGE_TAB  = 503;
    public static final int CODE_URL_NOWSOKUAPI_OPEN_IMAGE_SELECTOR = 504;
    public static final int CODE_URL_NOWSOKUAPI_OPEN_BROWSER        = 505;

    /** url投稿 */
    public static final int CODE_URL_POST             = 300;

    /** スワイプ */
    public static final int CODE_URL_SWIPE         = 400;

    /** local file */
    public static final int CODE_FILE_LOCAL         = -2;

    /**
     * Called by UrlParser.parse(String, UrlType) with the code, the URL string as given and the
     * Uri parsed from it.
     */
    public void onUrlParsed(int type, String url, Uri uri);
}
