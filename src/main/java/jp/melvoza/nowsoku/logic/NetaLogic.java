/*
 * Keeps three local neta tables (new, popular, favorite) behind one process-wide instance and
 * answers lookups against them. The two refresh methods fetch a list through MelvozaNowApi. On
 * HTTP 200 they replace the matching table wholesale, then pass the same list to the caller's
 * listener. The read methods filter a table by type, where TYPE_ALL means no filter. findNeta
 * resolves a URL to a NetaDto: it classifies the URL with UrlParser, then searches the tables in
 * the fixed order new, popular, favorite, and for campaign URLs falls back to a built entry.
 * Favorites are capped at 100 and deduplicated by URL.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.db.FavoriteNetaDao;
import jp.melvoza.nowsoku.db.NewNetaDao;
import jp.melvoza.nowsoku.db.PopularNetaDao;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.response.NetaListResponse;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * ネタのビジネスロジック
 */
public final class NetaLogic {

    /**
     * Neta type ids handed to the DAOs' selectByType. The single-type getters turn TYPE_ALL into
     * selectAll instead of a type filter. TYPE_SEARCH only marks entries built by
     * makeSearchResultNetaDto.
     */
    public static final int TYPE_ALL = -1;
    public static final int TYPE_NOTICE = 1;
    public static final int TYPE_TOPIC = 2;
    public static final int TYPE_POPULAR = 3;
    public static final int TYPE_BATTLE = 4;
    public static final int TYPE_NEWS = 5;
    public static final int TYPE_SEARCH = 1000;

    /**
     * Error results of addFavoriteNeta; they are negative so they cannot be confused with its
     * success value 0.
     */
    public static final int FAV_ERR_MAX_NUM      = -1;
    public static final int FAV_ERR_ALREADY_EXISTS = -2;

    public static final int SEGMENT_NEW = 0;
    public static final int SEGMENT_POPULAR = 1;

    public static final String TAG = NetaLogic.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Created lazily by getInstance and cleared by release.
     */
    private static NetaLogic sInstance;

    private Context mContext;
    private NewNetaDao mNewNetaDao;
    private PopularNetaDao mPopularNetaDao;
    private FavoriteNetaDao mFavoriteNetaDao;

    /** コンストラクタ */
    private NetaLogic(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // pinning an Activity, and the three DAOs below share it.
        mContext = context.getApplicationContext();
        mNewNetaDao = new NewNetaDao(mContext);
        mPopularNetaDao = new PopularNetaDao(mContext);
        mFavoriteNetaDao = new FavoriteNetaDao(mContext);
    }

    /**
     * インスタンスを取得.
     * @param context コンテキスト
     * @return インスタンス
     */
    public static synchronized NetaLogic getInstance(Context context) {
        // The method holds the class lock, so concurrent first calls build only one instance; the
        // context passed on any later call is ignored.
        if (sInstance == null) {
            sInstance = new NetaLogic(context);
        }
        return sInstance;
    }

    /**
     * Drops the singleton so the next getInstance builds a new instance with fresh DAOs.
     */
    static synchronized void release() {
        sInstance = null;
    }

    /**
     * 新着ネタを更新.
     * @param listener リスナー
     */
    public void refreshNewNetaList(final OnRefreshListener listener) {
        MelvozaNowApi api = MelvozaNowApi.getInstance(mContext);
        api.getNewNetaList(new MelvozaNowApi.OnResponseListener<NetaListResponse>() {
            @Override
            public void onResult(int statusCode, String reasonPhrase,
                    NetaListResponse contents) {
                // Only HTTP 200 touches the table. On any other status the stored new-neta list is
                // left as it was, and only the reason phrase reaches the listener.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // The delete runs before the insert so the table ends up holding exactly the
                    // fetched list, with no rows left from earlier refreshes.
                    mNewNetaDao.deleteAll();
                    mNewNetaDao.insert(contents.getResultList());
                    if (listener != null) {
                        listener.onSuccess(contents.getResultList());
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(reasonPhrase);
                    }
                }
            }
        });
    }

    /**
     * 人気のネタを更新.
     * @param listener リスナー
     */
    public void refreshPopularNetaList(final OnRefreshListener listener) {
        MelvozaNowApi api = MelvozaNowApi.getInstance(mContext);
        api.getPopularNetaList(new MelvozaNowApi.OnResponseListener<NetaListResponse>() {
            @Override
            public void onResult(int statusCode, String reasonPhrase,
                    NetaListResponse contents) {
                // Same replace-then-notify sequence as the new-neta refresh, applied to the
                // popular table.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    mPopularNetaDao.deleteAll();
                    mPopularNetaDao.insert(contents.getResultList());
                    if (listener != null) {
                        listener.onSuccess(contents.getResultList());
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(reasonPhrase);
                    }
                }
            }
        });
    }

    /**
     * DB内の新着ネタリストを取得.
     * @return 新着ネタリスト
     */
    public List<NetaDto> getNewNetaList() {
        return mNewNetaDao.selectAll();
    }

    /**
     * DB内の新着ネタ（指定のタイプ）を取得.
     * @param type タイプ
     * @return 新着ネタリスト
     */
    public List<NetaDto> getNewNetaList(final int type) {
        // A call with one int binds to this overload rather than the varargs one, so
        // getNewNetaList(TYPE_ALL) returns the whole table while getNewNetaList(TYPE_TOPIC)
        // filters.
        return (type == TYPE_ALL) ? mNewNetaDao.selectAll() : mNewNetaDao.selectByType(type);
    }

    /**
     * DB内の人気のネタリストを取得.
     * @return 人気のネタリスト
     */
    public List<NetaDto> getPopularNetaList() {
        return mPopularNetaDao.selectAll();
    }

    /**
     * DB内の人気のネタ（指定のタイプ）を取得.
     * @param type タイプ
     * @return 人気のネタリスト
     */
    public List<NetaDto> getPopularNetaList(final int type) {
        return (type == TYPE_ALL) ? mPopularNetaDao.selectAll() : mPopularNetaDao.selectByType(type);
    }

    /**
     * DB内の新着ネタ（指定のタイプ）を取得.
     * @param types タイプ配列
     * @return 新着ネタリスト
     */
    public List<NetaDto> getNewNetaList(final int... types) {
        // Reached when two or more types or an int array are given. Unlike the single-int
        // overload, no TYPE_ALL check is made here.
        return mNewNetaDao.selectByType(types);
    }

    /**
     * DB内の人気のネタ（指定のタイプ）を取得.
     * @param types タイプ配列
     * @return 人気のネタリスト
     */
    public List<NetaDto> getPopularNetaList(final int... types) {
        return mPopularNetaDao.selectByType(types);
    }

    /**
     * 検索URLを取得.
     * @param query クエリ
     * @return URL文字列
     */
    public static String getSearchUrl(final String query) {
        // The query is URL-encoded as UTF-8 and appended to Urls.URL_SEARCH, so "a b" becomes
        // URL_SEARCH + "a+b". If the encoding were unsupported, the method returns an empty
        // string.
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
            return Urls.URL_SEARCH + encodedQuery;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * DB内のお気に入りリストを取得.
     * @return お気に入りリスト
     */
    public List<NetaDto> getFavoriteNetaList() {
        return mFavoriteNetaDao.selectAll();
    }

    /**
     * お気に入りリストを取得する.
     * @param type ネタ種別ID
     * @return ネタDtoのリスト
     */
    public List<NetaDto> getFavoriteNetaList(final int type) {
        return (type == TYPE_ALL) ? mFavoriteNetaDao.selectAll() : mFavoriteNetaDao.selectByType(type);
    }

    /**
     * DB内のお気に入りリストを取得.
     * @return お気に入りリスト
     */
    public List<NetaDto> getFavoriteNetaList(int... types) {
        return mFavoriteNetaDao.selectByType(types);
    }

    /**
     * ネタを削除する.
     * @param neta ネタ
     */
    public void deleteFavoriteNeta(NetaDto neta) {
        mFavoriteNetaDao.delete(neta);
    }

    /**
     * このネタがすでに登録されいているかを調べる.
     * @param neta 調べたいネタ
     * @return 登録済みであれば{@code true} 、そうでなければ {@code false}
     */
    public boolean existFavoriteNeta(final NetaDto neta) {
        // A null neta counts as not registered. Otherwise any favorite row with the same URL
        // counts, regardless of its type or id.
        if (neta == null) return false;
        return mFavoriteNetaDao.selectByUrl(neta.getUrl()).size() > 0;
    }

    /**
     * お気に入りに登録.
     * @param neta ネタ
     * @return 成功時は0、失敗時はエラーコード
     */
    public int addFavoriteNeta(final NetaDto neta) {
        // The count limit is checked before the duplicate check, so once 100 favorites are stored,
        // even an already-saved URL returns FAV_ERR_MAX_NUM.
        List<NetaDto> favorites = mFavoriteNetaDao.selectAll();
        if (favorites.size() >= 100) {
            return FAV_ERR_MAX_NUM;
        }

        List<NetaDto> result = mFavoriteNetaDao.selectByUrl(neta.getUrl());
        if (result.size() > 0) {
            return FAV_ERR_ALREADY_EXISTS;
        }

        mFavoriteNetaDao.insert(neta);
        // 0 signals that the neta was inserted.
        return 0;
    }


    /**
     * 古い形式のURLから、このクライアントで認識するための
     * ネタDtoに変換します。
     *
     * @param url 検索対象になるべきURL
     * @return ネタDto
     */
    public NetaDto findNeta(String url) {
        DLog.d(TAG, "findNeta(%s)", url);
        NetaDto result;

        // UrlParser picks the lookup strategy: campaign and search-API URLs get special handling,
        // and every other URL is looked up as it is.
        Uri uri = Uri.parse(url);
        int parsed = UrlParser.parse(uri);
        switch (parsed) {
            case UrlType.CODE_URL_CAMPAIGN:
                result = findNetaOfCampaign(url, uri);
                break;

            case UrlType.CODE_URL_SEARCH:
                result = findNetaOfSearchAPI(url);
                break;

            default:
                result = findNetaInternal(url);
        }

        return result;
    }


    /**
     * 検索API系のURLからネタを検索します。
     * URLから検索対象QUERYのみを抽出して正規化し、
     * 「/now/search?query=(query)」と「/now/search/?query=(query)」の
     * 順にURLが一致するネタを検索し、見つかったものを返します。
     * どちらとも一致しなければnullを返します。
     */
    private NetaDto findNetaOfSearchAPI(final String url) {
        // A "+" in the incoming URL is turned into "%20" so that reading the query parameter
        // yields a space for it.
        String src = url.replace("+", "%20");
        Uri searchUri = Uri.parse(src);
        String actualQueryString = searchUri.getQueryParameter("query");
        // The query is normalized (half-width "!" and "?" become full-width) before the candidate
        // URLs are built, so both lookups use the full-width form.
        String query = normalizeQueryString(actualQueryString);

        // search1
        Uri searchUri1 = Uri.parse(Urls.URL_BASE + "/now/search");
        // appendQueryParameter encodes spaces as "%20", and turning them back into "+" gives the
        // candidate form; for example, query "a b" gives URL_BASE + "/now/search?query=a+b".
        String url1 = searchUri1.buildUpon().appendQueryParameter("query", query).build().toString().replace("%20", "+");
        NetaDto neta = findNetaInternal(url1);

        // search2
        if (neta == null) {
            // Tried only when the first form matched nothing; it differs just by the slash before
            // the query.
            Uri searchUri2 = Uri.parse(Urls.URL_BASE + "/now/search/");
            String url2 = searchUri2.buildUpon().appendQueryParameter("query", query).build().toString().replace("%20", "+");
            neta = findNetaInternal(url2);
        }

        return neta;
    }

    /*package*/static String normalizeQueryString(final String rawQueryString) {

        // 半角の「!」「?」を全角に変換する
        if (!TextUtils.isEmpty(rawQueryString)) {
            StringBuilder sb = new StringBuilder();
            SparseIntArray replace = new SparseIntArray();
            // Maps each half-width code point to its full-width form; characters not in the table
            // are copied unchanged.
            replace.append(0x21, 0xFF01);                       // !
            replace.append(0x3F, 0xFF1F);                       // ?
            for (int i = 0; i < rawQueryString.length(); i++) {
                char ch = rawQueryString.charAt(i);
                // SparseIntArray.get returns 0 for a missing key, so 0 here means no replacement.
                // For example, "why!?" becomes "why！？".
                int to_ch = replace.get(ch);
                if (to_ch != 0) {
                    sb.append((char) to_ch);
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
        // Null and empty input are returned unchanged.
        return rawQueryString;
    }


    /**
     * キャンペーンURLのパターンです。
     * 「/now/campaign/XXXX」または「/now/campaign/XXXX/」という
     * パターンで検索し、一致すればそれを返し、見つからなければ
     * URLのハッシュタグから生成したネタを返します。
     */
    private NetaDto findNetaOfCampaign(final String url, final Uri uri) {
        // First the exact URL is tried, then the same URL with its trailing slash toggled.
        NetaDto rc = findNetaInternal(url);
        if (rc != null) return rc;

        String u2;
        // For example, ".../now/campaign/abc/" is retried as ".../now/campaign/abc", and
        // ".../now/campaign/abc" as ".../now/campaign/abc/".
        if (url.substring(url.length() - 1).equals("/")) {
            u2 = url.substring(0, url.length() - 1);
        } else {
            u2 = url + "/";
        }
        rc = findNetaInternal(u2);
        if (rc != null) return rc;

        String query;

        // pth  = /now/campaign/XXXXX
        // seg  = [now, campaign, XXXXX]
        query = uri.getPathSegments().get(2);

        // ----------------------------
        // キャンペーンからネタDtoの
        // パラメータ系作成
        // ----------------------------
        NetaDto neta = new NetaDto();
        // Nothing was found in any table, so a new neta is built for the original URL. It is typed
        // as popular and titled with the third path segment as a hashtag, so "abc" gives "#abc";
        // it is not stored.
        neta.setUrl(url);
        neta.setType(TYPE_POPULAR);

        neta.setTitle("#" + query);
        neta.paramsQueryWord(query);

        return neta;
    }


    /**
     *  ネタ検索を　（１）新着と （２）人気、 （３）お気に入りの
     *  ３箇所から実行して見つけたり見つからなかったりします。
     * */
    private NetaDto findNetaInternal(final String url) {
        DLog.d(TAG, "findNetaInternal(%s)", url);

        NetaDto neta = null;
        // Tables are searched in the order new, popular, favorite. The first non-empty result wins
        // and only its first row is returned, so a URL present in several tables resolves to the
        // new-neta copy; null when no table has the URL.
        List<NetaDto> list = mNewNetaDao.selectByUrl(url);
        if (!list.isEmpty()) {
            neta = list.get(0);

        } else {
            list = mPopularNetaDao.selectByUrl(url);
            if (!list.isEmpty()) {
                neta = list.get(0);


            } else {
                list = mFavoriteNetaDao.selectByUrl(url);
                if (!list.isEmpty()) {
                    neta = list.get(0);
                }
            }
        }

        return neta;
    }

    /**
     * Builds an unsaved search-result neta from a URL's "query" parameter, using the query as both
     * title and query word, with id -1 and type TYPE_SEARCH. Returns null when the parameter is
     * absent or empty.
     */
    public static NetaDto makeSearchResultNetaDto(String url) {
        Uri uri = Uri.parse(url);
        String query = uri.getQueryParameter("query");

        if (TextUtils.isEmpty(query)) {
            return null;
        }

        NetaDto neta = new NetaDto();
        neta.setId(-1L);
        neta.setUrl(url);
        neta.setTitle(query);
        neta.paramsQueryWord(query);
        neta.setType(TYPE_SEARCH);
        return neta;
    }

    /**
     * リフレッシュリスナー.
     */
    public interface OnRefreshListener {

        /**
         * 成功時のコールバック.
         * @param datas 返ってきたネタリスト
         */
        void onSuccess(List<NetaDto> datas);

        /**
         * 失敗時のコールバック.
         * @param reasonPhrase 失敗理由
         */
        void onFailure(String reasonPhrase);
    }

}
