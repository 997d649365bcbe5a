/*
 * Static helpers for app-scheme links. One maps a tab id string to a tab position; the other opens
 * the URL carried in a link's "url" parameter in an external browser, accepting only http and
 * https.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.melvoza.nowsoku.utils.DLog;

/**
 * ALL API Schemeに関するBusiness Logic
 */
public final class NowsokuApiLogic {

    private static final String TAG = NowsokuApiLogic.class.getSimpleName();

    private NowsokuApiLogic() {
    }

    /**
     * ページIDをIndexに変更
     * @param pageId ページID
     * @return Index
     */
    public static int tabIdToIndex(String pageId) {
        // Known ids map to positions 0 to 4 in the order mynow, comment, netalist, favorite,
        // profile. Any other id, null included, yields -1 and is logged.
        int index = 0;
        if ("mynow".equals(pageId)) {
            index = 0;
        } else if ("comment".equals(pageId)) {
            index = 1;
        } else if ("netalist".equals(pageId)) {
            index = 2;
        } else if ("favorite".equals(pageId)) {
            index = 3;
        } else if ("profile".equals(pageId)) {
            index = 4;
        } else {
            index = -1;
            DLog.critical(TAG, "unknown tab id : %s", pageId);
        }
        return index;
    }

    /**
     * URIのurlパラメータで指定されたページをブラウザで開く
     * @param context コンテキスト
     * @param uri URI
     */
    public static void openBrowser(Context context, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (url == null) {
            DLog.critical(TAG, "url parameter is missing : %s", uri);
            return;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            DLog.critical(TAG, "unsupported url scheme : %s", scheme);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the given context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(target);
        context.startActivity(intent);
    }
}
