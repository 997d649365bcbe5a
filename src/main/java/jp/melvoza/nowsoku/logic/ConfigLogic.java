/*
 * Decides at most once per calendar day whether to fetch remote settings, storing the last
 * successful fetch day as a yyyyMMdd string in private preferences. getConfig starts the config
 * request with this singleton as its response listener and fetches the ad-link blacklist alongside
 * it; when today's fetch already happened, it only reloads the stored blacklist. A separate daily
 * check with its own stored date refreshes the summer campaign list in the database. onResult then
 * saves the frame image list and polling interval, compares the app's version name with the
 * server's data and reports one TYPE_ value to the listener held since getConfig.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.net.HttpURLConnection;
import java.util.List;

import jp.melvoza.framework.utils.VersionUtil;
import jp.melvoza.nowsoku.db.SharedPreferencesHelper;
import jp.melvoza.nowsoku.db.SummerCampaignNetaDao;
import jp.melvoza.nowsoku.dto.VersionDto;
import jp.melvoza.nowsoku.response.ConfigResponse;
import jp.melvoza.nowsoku.response.HaBlacklist;
import jp.melvoza.nowsoku.response.NetaListResponse;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WebSettingUtil;

/**
 * Melvoza NOW 用の設定情報を受け取るためのクラス.
 */
public final class ConfigLogic implements MelvozaNowApi.OnResponseListener<ConfigResponse> {

    public static final boolean DEBUG = false;

    public static final String TAG = ConfigLogic.class.getSimpleName();

    /**
     * Private preference file and key holding the day of the last successful config fetch.
     */
    private static final String PREF_KEY = "melvoza_now_config_logic";

    private static final String KEY_CHECK_DATE = "key_check_date";

    /**
     * アプリのバージョンが最新.
     */
    public static final int TYPE_NONE = 0;

    /**
     * アップデートを推奨する.
     */
    public static final int TYPE_WARN = 1;

    /**
     * アップデートが必須.
     */
    public static final int TYPE_FORCE = 2;

    /**
     * このインタフェースを実装したクラスはサーバからバージョンチェック結果を受け取る. 返り値は、forcible バージョンアップがある場合は TYPE_FORCE
     * を、warn バージョンアップがある場合は TYPE_WARN, バージョンアップの必要がない場合は TYPE_NONE が入る.
     */
    public interface OnCheckVersionListener {

        void onResult(int result);
    }

    /**
     * The one shared instance; all callers share its pending listener.
     */
    private static ConfigLogic sInstance;

    private final Context mContext;

    private final String mVersionName;

    /**
     * Pending listener set by getConfig and taken in onResult; a second getConfig before the
     * response replaces the first listener.
     */
    private OnCheckVersionListener mOnCheckVersionListener;

    private ConfigLogic(Context context) {
        // The application context is kept so the long-lived singleton holds no reference to a
        // caller's Activity.
        mContext = context.getApplicationContext();
        // Compared with the server's current version and with each entry of its version list in
        // checkVersion.
        mVersionName = VersionUtil.getVersionName(mContext);
    }

    /**
     * シングルトン.
     * 
     * @param context
     * @return インスタンス.
     */
    public static synchronized ConfigLogic getInstance(Context context) {
        // Under the class lock, concurrent first calls still create a single instance.
        if (sInstance == null) {
            sInstance = new ConfigLogic(context);
        }
        return sInstance;
    }

    /**
     * インスタンスを破棄する.
     */
    static void release() {
        // The next getInstance builds a new instance, reading the version name again.
        sInstance = null;
    }

    /**
     * 設定を取得する. 取得時はネットワークを利用するため、必ず UI スレッドが利用するか、別スレッドで実行すること.
     * 
     * @param listener OnCheckVersionListener
     */
    public void getConfig(OnCheckVersionListener listener) {
        // True when no day is stored or the stored day is earlier than today.
        final boolean needRequest = checkDate();
        if (needRequest) {
            GATrackerV2.trackEventOsVersion();
            // Stored before the request starts so onResult can find it when the response arrives.
            mOnCheckVersionListener = listener;
            MelvozaNowApi.getInstance(mContext).getConfig(this);
            // The blacklist fetch is sent together with the config fetch; on failure its callback
            // falls back to the stored blacklist.
            getHaList();
        } else {
            // Without a network request, the locally stored blacklist is loaded instead.
            WebSettingUtil.loadBlacklist(mContext);
        }

        // Checked independently of the config date, against its own stored day, so either request
        // can run without the other.
        if (checkDateSummerCampaign()) {
            MelvozaNowApi.getInstance(mContext).getNetaListSummerCampaign(
                    new MelvozaNowApi.OnResponseListener<NetaListResponse>() {

                        @Override
                        public void onResult(int resultCode, String message, NetaListResponse contents) {
                            DLog.d(TAG, "onResult(status = %d, message = %s)", resultCode, message);
                            if (resultCode == HttpURLConnection.HTTP_OK) {
                                // The day is recorded only on HTTP 200, so a failed fetch is
                                // retried on the next getConfig the same day.
                                writeCheckDateSummerCampaign();
                                SummerCampaignNetaDao dao = new SummerCampaignNetaDao(mContext);
                                // Deleting first makes the insert a full replacement of the stored
                                // campaign list.
                                dao.deleteAll();
                                dao.insert(contents.getResultList());
                            }
                        }
                    });
        }
    }

    /**
     * 指定日付と現在の時間の情報を比較.
     * 
     * @param prevDate 比較対象の日付
     * @return 指定日付が今日より前、または未設定の場合、サーバ通信を行う.
     */
    private boolean checkDateCommon(String prevDate) {
        // With no stored day the request always runs.
        boolean requestConfig = true;
        if (prevDate != null) {
            final Time now = new Time();
            now.setToNow();
            // Both strings are fixed-width yyyyMMdd digits, so string order equals calendar order:
            // a stored day equal to today gives 0 and skips the request, yesterday's gives a
            // negative value and requests, and a day later than today also skips.
            if (prevDate.compareTo(dateToString(now)) >= 0) {
                requestConfig = false;
            }
        }
        return requestConfig;
    }

    /**
     * 初期設定日付を取得, もしあるなら現在日付と比較. サーバ通信が必要かどうか確認. 実行間隔: 1 回目時に実行。今日一回実行している場合は実行しない.
     * 
     * @return 実行間隔より大きい場合、サーバ通信を行う.
     */
    private boolean checkDate() {
        final SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        final String prevDate = pref.getString(KEY_CHECK_DATE, null);
        return checkDateCommon(prevDate);
    }

    /**
     * 現在時間を check_date 欄へ上書き.
     */
    private void writeCheckDate() {
        final SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = pref.edit();
        final Time now = new Time();
        now.setToNow();
        // commit writes synchronously, so the date is on disk before the config data is processed
        // further.
        e.putString(KEY_CHECK_DATE, dateToString(now));
        e.commit();
    }

    /**
     * 夏限定ミッション指定日付が今日であるか確認する。
     * 
     * @return 今日でない場合、サーバ通信を行う。
     */
    private boolean checkDateSummerCampaign() {
        SharedPreferencesHelper pref = new SharedPreferencesHelper(mContext);
        String prevDate = pref.getSummerCampaignCheckDate();
        return checkDateCommon(prevDate);
    }

    /**
     * 夏限定ミッション指定日付へ本日の日付を設定する。
     */
    private void writeCheckDateSummerCampaign() {
        SharedPreferencesHelper pref = new SharedPreferencesHelper(mContext);
        Time now = new Time();
        now.setToNow();
        pref.setSummerCampaignCheckDate(dateToString(now));
    }

    /**
     * Time の日付時刻を yyyyMMdd 形式で出力する.
     * 
     * @param date 日付
     * @return result 文字列
     */
    private static String dateToString(Time date) {
        // Four-digit year, two-digit month and two-digit day, giving an eight-character string
        // that checkDateCommon can compare as text.
        return date.format("%Y%m%d");
    }

    @Override
    public void onResult(int resultCode, String message, ConfigResponse contents) {
        // The listener is taken and cleared before anything else, so each stored listener receives
        // at most one result; on a failed request it receives none.
        final OnCheckVersionListener listener = mOnCheckVersionListener;
        mOnCheckVersionListener = null;

        // On failure the check date is left unchanged, so the next getConfig asks the server
        // again.
        if (resultCode != HttpURLConnection.HTTP_OK) {
            DLog.d(TAG, "getConfig : status = %d", resultCode);
        } else {
            // 最終取得時間を更新
            writeCheckDate();

            // 枠画像リストをDB保存
            final FrameImageLogic fl = new FrameImageLogic(mContext);
            // insertToDb deletes all stored frames first, so the server list replaces the old one.
            fl.insertToDb(contents.getFrameImageList());

            // preferenceへPolling間隔を保存
            if (listener != null) {
                // The polling interval is saved only when a listener was registered.
                final int pollingTime = contents.getIineNoticePollingTimeInterval();
                final SharedPreferencesHelper pref = new SharedPreferencesHelper(mContext);
                pref.setNoticePollingTime(pollingTime);

                final String currentVersion = contents.getCurrentVersion();
                // An exact match with the server's current version reports TYPE_NONE without
                // scanning the version list.
                if (mVersionName.equals(currentVersion)) {
                    listener.onResult(TYPE_NONE);
                } else {
                    final List<VersionDto> versions = contents.getVersionList();
                    checkVersion(versions, listener);
                }
            }
        }
    }

    /**
     * アップデートが必要か情報を返す.
     * 
     * @param versions VersionDto のリスト.
     * @param listener OnCheckVersionListener
     */
    private void checkVersion(List<VersionDto> versions, OnCheckVersionListener listener) {
        // The first entry whose version equals this app's decides the result: forcible gives
        // TYPE_FORCE, warn gives TYPE_WARN and anything else TYPE_NONE. An "other" entry only
        // records a fallback, forcible or TYPE_NONE, used when no entry matches. For example, app
        // version 1.2 with entries "1.0 warn" and "other forcible" reports TYPE_FORCE; an empty
        // list reports TYPE_NONE.
        int otherType = TYPE_NONE;
        for (VersionDto v : versions) {
            if (mVersionName.equals(v.getVersion())) {
                final String type = v.getType();
                if ("forcible".equals(type)) {
                    // 反映必須
                    listener.onResult(TYPE_FORCE);
                } else if ("warn".equals(type)) {
                    // 推奨情報
                    listener.onResult(TYPE_WARN);
                } else {
                    // none もしくは不明なバージョンが関わった場合は、反映なしとする
                    listener.onResult(TYPE_NONE);
                }
                // Returning here keeps the callback to exactly one call per check.
                return;
            } else if ("other".equals(v.getVersion())) {
                // other はリストの最後尾にあると信じたい
                final String type = v.getType();
                if ("forcible".equals(type)) {
                    // 反映必須
                    otherType = TYPE_FORCE;
                } else {
                    // 反映は任意
                    otherType = TYPE_NONE;
                }
            }
        }
        // When several "other" entries appear, the last one seen decides.
        listener.onResult(otherType);
    }

    /**
     * 広告リンクブラックリスト取得.
     */
    private void getHaList() {
        // Success overwrites the stored blacklist; failure loads the previously stored one so one
        // is still in use.
        MelvozaNowApi.getInstance(mContext).getHaBlacklist(new MelvozaNowApi.OnResponseListener<HaBlacklist>() {

            @Override
            public void onResult(int resultCode, String message, HaBlacklist contents) {
                if (resultCode != HttpURLConnection.HTTP_OK) {
                    DLog.d(TAG, "failed to get HaList : %s", resultCode);
                    WebSettingUtil.loadBlacklist(mContext);
                } else {
                    WebSettingUtil.saveBlacklist(mContext, contents);
                }
            }
        });
    }

    /**
     * preference の最終取得日を消す.
     */
    public void clearCheckDate() {
        // Removes only the config check day, so the next getConfig fetches the config again; the
        // summer campaign date is untouched.
        final SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = pref.edit();
        e.remove(KEY_CHECK_DATE);
        e.commit();
    }
}
