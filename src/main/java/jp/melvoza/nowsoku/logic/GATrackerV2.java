/*
 * Wraps Google Analytics behind static methods. startNewSession gets the tracker for the resource
 * tracking id and caches the app version; stopSession drops the tracker. Every trackEventXxx
 * builds a category, action and label, often prefixed with the app version, and passes them to
 * trackEvent, which sends only while a tracker exists and otherwise only logs. Until
 * startNewSession runs, the cached version is null and appears in strings as "null". A launch
 * counter is kept separately in private preferences.
 */
package jp.melvoza.nowsoku.logic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * Google Analytics のトラッキングを行う.
 */
public final class GATrackerV2 {

    private static final String TAG = GATrackerV2.class.getSimpleName();

    private static final String PREF_KEY = "ga_user_tracking";

    private static final String KEY_LAUNCH_COUNT = "launch_count";

    /**
     * Set by startNewSession from the package's version name, or an empty string if the lookup
     * fails.
     */
    private static String sAppVersion;

    // インスタンスは絶対に作らせたくないのでprivate
    private GATrackerV2() {
    };
    
    /**
     * With this set to true, tracking calls are sent while a session runs (from startNewSession to
     * stopSession); outside one they are only logged.
     */
    private static final boolean IS_TRACK = true;

    /**
     * Null outside a session, which routes every track call to the log.
     */
    private static Tracker sTracker;

    public static void activityStart(Activity activity) {
        // EasyTracker works on its own and does not depend on sTracker.
        EasyTracker.getInstance().activityStart(activity);
    }

    public static void activityStop(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);
    }

    /**
     * sendView を呼ぶ前に呼びこんで下さい
     * 
     * @param context Context
     */
    public static void startNewSession(Context context) {
        Context appContext = context.getApplicationContext();
        sTracker = GoogleAnalytics.getInstance(appContext).getTracker(
                appContext.getResources().getString(R.string.ga_trackingId));
        sAppVersion = getAppVersion(appContext);
    }

    /**
     * トラッカーを破棄する.
     */
    public static void stopSession() {
        sTracker = null;
    }

    /**
     * 引数に「Webでいうスクリーン名」を記載可能 ページ単体を分析したい場合は、ページのクラス名を入れるといいと思います (FindViewActivityとか)
     * 
     * @param pageName スクリーン名
     */
    public static void trackPageView(String pageName) {
        // A page view is sent only while a session is active; otherwise only the name is logged.
        if(IS_TRACK && sTracker != null) {
            sTracker.sendView(pageName);
        } else {
            DLog.d(TAG, "trackPageView=" + pageName);
        }
    }

    /**
     * ボタンクリックなど、イベントによるアクションを計測. parameterが少ないので割と使い回せると思います
     * 
     * @param category 大カテゴリ名
     * @param action 計測対象イベント
     * @param label イベントのラベル
     */
    public static void trackEvent(String category, String action, String label) {
        if(IS_TRACK && sTracker != null) {
            // Each text passes through formatLogStr and the event value is always 0.
            sTracker.sendEvent(formatLogStr(category), formatLogStr(action), formatLogStr(label), 0l);
        } else {
            // The logged form uses the raw, unreplaced texts.
            StringBuilder sb = new StringBuilder();
            sb.append("trackEvent:");
            sb.append(category).append(",");
            sb.append(action).append(",");
            sb.append(label);
            DLog.d(TAG, sb.toString());
        }
    }

    /**
     * 「(」と「)」を「[」と「]」に置き換える.
     * 
     * @param str
     * @return
     */
    private static String formatLogStr(String str) {
        // Null or empty input gives an empty string; "a(b)" becomes "a[b]".
        if (TextUtils.isEmpty(str)) {
            return "";
        } else {
            return str.replace("(", "[").replace(")", "]");
        }
    }

    /**
     * AndroidManifest.xml の versionName を返す
     * 
     * @return バージョン（String）
     */
    private static String getAppVersion(Context context) {
        String packageName;
        PackageInfo packageInfo;
        String version = "";

        // Returns an empty string for a null context or when the package lookup throws.
        if (context != null) {
            try {
                Context appCon = context.getApplicationContext();
                packageName = appCon.getApplicationContext().getPackageName();
                packageInfo = appCon.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                version = packageInfo.versionName;
            } catch (Exception e) {
                DLog.d(TAG, e.getMessage());
            }
        }

        return version;
    }

    public static String getVersionLabel() {
        StringBuilder sb = new StringBuilder();
        // Produces text such as "[Product]:x, [Model]:y, [Android SDK]:z" from the Build fields.
        sb.append("[Product]:").append(android.os.Build.PRODUCT).append(", ");
        sb.append("[Model]:").append(android.os.Build.MODEL).append(", ");
        sb.append("[Android SDK]:").append(android.os.Build.VERSION.RELEASE);
        return sb.toString();
    }

    /**
     * プロダクト名, モデル名
     */
    public static void trackEventDeviceModel() {

        trackEvent("DeviceModel", android.os.Build.PRODUCT + "[" + android.os.Build.MODEL + "]", ""
                + android.os.Build.VERSION.RELEASE);
    }

    /**
     * Android SDK ver
     */
    public static void trackEventOsVersion() {

        trackEvent("OsVersion", "" + android.os.Build.VERSION.RELEASE, android.os.Build.PRODUCT + "["
                + android.os.Build.MODEL + "]");
    }

    /**
     * アプリバージョン
     */
    public static void trackEventAppVersion() {

        trackEvent("AppVersion", sAppVersion, android.os.Build.PRODUCT + "[" + android.os.Build.MODEL + "]: "
                + android.os.Build.VERSION.RELEASE);
    }

    /**
     * 起動回数、初回、ログイン
     */
    public static void trackEventUser(Context context, boolean isLogin) {
        final int launchCount = getLaunchCount(context);

        final String action;
        // "first" is chosen only while the stored count is still 0, so this must run before the
        // first addLaunchCount; afterwards the login flag picks "regist" or "unregist".
        if (launchCount < 1) {
            action = "first";
        } else if (isLogin) {
            action = "regist";
        } else {
            action = "unregist";
        }

        trackEvent("User", "[App Ver]:" + sAppVersion + ", [Action]:" + action, "" + launchCount);
    }

    /**
     * API 疎通ログ(HTTP Status code と各APIの疎通状態)
     */
    public static void trackEventApiTransaction(String methodName, int responseCode) {
        // Converts the status code to text and delegates to the String overload.
        trackEventApiTransaction(methodName, String.valueOf(responseCode));
    }

    public static void trackEventApiTransaction(String methodName, String responseCode) {
        trackEvent("ApiTransaction", "[App Ver]:" + sAppVersion + ", [Method]:" + methodName,
                "[ResponseCode]:" + responseCode);
    }

    /**
     * API エラーログ(Volleyからの疎通エラー)
     */
    public static void trackEventApiError(String methodName, Exception e) {
        trackEvent("ApiError", "[App Ver]:" + sAppVersion + ", [Method]:" + methodName + ", [Log]:" + e.toString(),
                getVersionLabel());
    }

    public static void trackEventApiError(String methodName, String errorLog) {
        trackEvent("ApiError", "[App Ver]:" + sAppVersion + ", [Method]:" + methodName + ", [Log]:" + errorLog,
                getVersionLabel());
    }

    /**
     * App Exception
     */
    public static void trackEventException(String log) {
        trackEvent("Exception", "[App Ver]:" + sAppVersion + ", [Log]:" + log, getVersionLabel());
    }

    /**
     * 投稿
     */
    public static void trackEventPost(String action, String label) {
        trackEvent("PostEntryTransaction", action, label);
    }

    /**
     * チュートリアル
     */
    public static void trackEventTutorial(String action, String label) {
        trackEvent("Tutorial", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    /**
     * WelcomeAcitivty
     */
    public static void trackEventWelcome(String action, String label) {
        trackEvent("Welcome", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    /**
     * アクティビティ
     */
    public static void trackEventActivity(String action, String label) {
        trackEvent("Activity", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    /**
     * ログイン
     */
    public static void trackEventLogin(String action, String label) {
        trackEvent("Login", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    /**
     * メモリ不足
     */
    public static void trackEventLowMemory() {
        trackEvent("LowMemory", "[App Ver]:" + sAppVersion, getVersionLabel());
    }

    /**
     * 不整合の発生
     */
    public static void trackEventIllegalState(String state) {
        // The state text goes into the category, not the action.
        trackEvent("IllegalState : " + state, "[App Ver]:" + sAppVersion, getVersionLabel());
    }

    /**
     * 既知の例外発生
     */
    public static void trackEventHandledExcepton(Throwable e) {
        StackTraceElement ste = null;
        // すべてのコールスタックから一番内部のcom.google等ではなく自分のコードをピックアップ
        for (StackTraceElement traceElement : e.getStackTrace()) {
            if (traceElement.getClassName().startsWith("jp.melvoza")) {
                ste = traceElement;
                break;
            }
        }
        if (ste == null) {
            // 適合なければそのまま
            ste = e.getStackTrace()[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ste.getFileName());
        sb.append(':');
        sb.append(ste.getLineNumber());
        // The location is recorded as file name, colon and line, such as "Foo.java:42".
        trackEvent("Handled Exception", "[App Ver]:" + sAppVersion + ", [location]:" + sb, e.toString());
    }

    /**
     * その他のイベントトラッキング
     */
    public static void trackEventEtc(String action, String label) {
        trackEvent("Etc", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    /**
     * @return 起動回数を返す
     */
    public static int getLaunchCount(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);

        // Returns 0 before the first addLaunchCount.
        return pref.getInt(KEY_LAUNCH_COUNT, 0);
    }

    /**
     * 起動回数を１増やす
     */
    public static void addLaunchCount(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);

        // The first call stores 1, and each later call stores one more than the last value read.
        final int count = pref.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        final SharedPreferences.Editor e = pref.edit();
        e.putInt(KEY_LAUNCH_COUNT, count);
        e.commit();

    }
}
