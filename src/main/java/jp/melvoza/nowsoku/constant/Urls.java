/*
 * Server endpoints, each built by appending a path to URL_BASE, so changing URL_BASE moves every
 * endpoint together; BASIC_AUTHORIZE is a compile-time switch that Constants refers to.
 */
package jp.melvoza.nowsoku.constant;

/**
 * 接続先URL.
 */
public final class Urls {

    /** ステージング環境のBasic認証を行うかどうか. */
    public static final boolean BASIC_AUTHORIZE = false;

    public static final String URL_BASE = "http://now.melvoza.jp";

    public static final String URL_NETA_LIST = URL_BASE + "/api/netaList";

    public static final String URL_POPULAR_LIST = URL_BASE + "/api/popularNetaList";

    public static final String URL_SUMMER_CAMPAIGN = URL_BASE + "/api/summerCampaignNetaList";

    public static final String URL_CONFIG = URL_BASE + "/api/config";

    public static final String URL_HA_BLACKLIST = URL_BASE + "/api/haBlacklist";

    /**
     * Ends with the query parameter's equals sign, so callers append the search text directly.
     */
    public static final String URL_SEARCH = URL_BASE + "/now/search?query=";

    /**
     * The site root, used as the user's own page.
     */
    public static final String URL_MY_NOW = URL_BASE + "/";

    public static final String URL_NOTICE = URL_BASE + "/notice/index";

    /** コメントタブのページ. */
    public static final String URL_COMMENT = URL_BASE + "/now/comment";

    /** お気に入りタブのページ. */
    public static final String URL_FAVORITE = URL_BASE + "/now/favorite";

    /** プロフィールタブのページ. */
    public static final String URL_PROFILE = URL_BASE + "/now/profile";

    private Urls() {
    }
}
