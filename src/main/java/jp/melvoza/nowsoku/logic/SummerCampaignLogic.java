/*
 * Decides whether a URL should get the summerCampaign segment key and, if so, rewrites it. The
 * campaign's entries come from SummerCampaignNetaDao. The campaign period runs from the date in
 * the first entry's query word to the date in the last entry's, so it relies on the order the DAO
 * returns. A URL matches when its normalized "query" parameter equals the one in an entry's stored
 * URL. Both public methods read the whole table on every call.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.Iterator;
import java.util.List;

import jp.melvoza.nowsoku.db.SummerCampaignNetaDao;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.TimeUtil;

/**
 * 夏キャンペーン用ロジック
 * <p> セグメント項目に[summerCampaign]を追加する対象かどうかを判断する </p>
 */
public final class SummerCampaignLogic {

    private static final String TAG = SummerCampaignLogic.class.getSimpleName();

    /** セグメント項目のキャンペーン用キー */
    private static final String PARAM_CAMPAIGN = "summerCampaign";

    /**
     * URLから[summerCampaign]を追加する対象判定と、追加する場合の修正URLを生成する。
     * @param context Context
     * @param url 判定対象のURL
     * @return 対象の場合は修正URL、それ以外の場合は引数URL
     */
    public static String normalizeSummerCampaign(final Context context, String url) {

        // Parsed once and reused for the key check, the match and the rebuild.
        Uri uri = Uri.parse(url);

        // 既に設定済みのセグメント項目はチェックなし
        if (uri.getQueryParameter(PARAM_CAMPAIGN) != null) {
            // Returning early keeps the key from being appended twice.
            return url;
        }

        // キャンペーン対象ねたを取得
        SummerCampaignNetaDao dao = new SummerCampaignNetaDao(context);
        // Read on every call; nothing is cached between calls.
        List<NetaDto> netas = dao.selectAll();
        // With no entries there is no period to test, so the URL comes back as given.
        if (netas.isEmpty()) {
            return url;
        }

        // Start and end are taken from the first and last rows as returned, not from a minimum and
        // maximum.
        Time start = TimeUtil.parse(netas.get(0).paramsQueryWord());
        Time end   = TimeUtil.parse(netas.get(netas.size() - 1).paramsQueryWord());
        Time today = TimeUtil.today();

        DLog.d(TAG, "today = %s, start = %s, end = %s", today, start, end);

        // 期間外
        if (today.toMillis(false) < start.toMillis(false) || today.toMillis(false) > end.toMillis(false)) {
            // Both bounds are inclusive: a today equal to start is not less than it, so it still
            // counts as inside the period.
            return url;
        }

        // 対象URLを検索
        NetaDto neta = find(netas, uri);
        // A URL without a "query" parameter, or with one that matches no entry, leaves the URL
        // unchanged.
        if (neta != null) {
            // Appended with "&" to the query string (a matching URL has one), before any fragment;
            // the key is added bare, with no value.
            url = uri.buildUpon().encodedQuery(uri.getEncodedQuery() + "&" + PARAM_CAMPAIGN).build().toString();
        }

        return url;
    }

    /**
     * Looks up the campaign entry for a URL string without checking the period; returns null when
     * the table is empty or nothing matches.
     */
    public static NetaDto find(Context context, String url) {

        SummerCampaignNetaDao dao = new SummerCampaignNetaDao(context);
        List<NetaDto> netas = dao.selectAll();

        if (netas.isEmpty()) {
            return null;
        }

        return find(netas, Uri.parse(url));
    }

    /**
     * Linear scan that returns the first entry whose normalized query equals the URL's, or null.
     */
    private static NetaDto find(List<NetaDto> netas, Uri uri) {

        // 正規化したクエリで比較
        String query = NetaLogic.normalizeQueryString(uri.getQueryParameter("query"));
        // A missing or empty query can never match, so the scan is skipped.
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        String netaQuery;
        Iterator<NetaDto> iterator = netas.iterator();
        while (iterator.hasNext()) {
            NetaDto neta = iterator.next();
            // Each entry's own URL is parsed and normalized the same way, so the two sides compare
            // on equal terms.
            netaQuery = NetaLogic.normalizeQueryString(Uri.parse(neta.getUrl()).getQueryParameter("query"));
            if (query.equals(netaQuery)) {
                if ("product".equals("staging")) {
                    neta.setUrl(uri.toString());
                }
                return neta;
            }
        }

        return null;
    }

    private SummerCampaignLogic() {
        // NOP
    }
}
