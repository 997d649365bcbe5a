/*
 * Sends analytics page views and events through one shared Google Analytics tracker, and keeps a
 * launch counter in private SharedPreferences. startNewSession must run before any track method,
 * because it sets the static tracker and the cached app version that the event helpers read;
 * stopSession clears the tracker again. Every trackEventXxx helper passes through trackEvent,
 * which rewrites brackets in category, action and label before sending with a value of 0.
 * activityStart and activityStop hand lifecycle tracking to EasyTracker, apart from the static
 * tracker. The launch count is read by trackEventUser and raised only by addLaunchCount, so the
 * caller decides when a launch counts.
 */
package jp.melvoza.amebasp.common.android.tracking;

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

public class GATrackerV2 {

    /**
     * Compile-time switch checked by trackPageView and trackEvent; when false, neither of them
     * sends anything to the tracker.
     */
    private static final boolean IS_TRACK = true;
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String PREF_KEY = "ga_user_tracking";

    /**
     * Null until startNewSession runs and empty when the package lookup fails; either way it is
     * concatenated as is into the [App Ver] prefixes.
     */
    private static String sAppVersion;

    /**
     * Set by startNewSession and cleared by stopSession; trackPageView and trackEvent call it
     * directly, so they need an open session.
     */
    private static Tracker sTracker;

    /**
     * アクティビティ起動時呼び出してください。
     * 
     * @param activity
     */
    public static void activityStart(Activity activity) {
        EasyTracker.getInstance().activityStart(activity);
    }

    /**
     * アクティビティ停止時呼び出してください。
     * 
     * @param activity
     */
    public static void activityStop(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);
    }

    /**
     * セッション開始時呼び出し
     * 
     * @param context
     */
    public static void startNewSession(Context context) {
        // The application context is used for both the tracker lookup and the version lookup, so
        // neither keeps the caller's context.
        Context sContext = context.getApplicationContext();
        sTracker = GoogleAnalytics.getInstance(sContext).getTracker("UA-00000000-0");
        sAppVersion = getAppVersion(sContext);
    }

    /**
     * セッション終了時呼び出す
     */
    public static void stopSession() {
        sTracker = null;
    }

    /**
     * アクセス解析用ブラウザアクセスメソッド
     * 
     * @param pageName
     *            URL
     */
    public static void trackPageView(String pageName) {
        if (IS_TRACK) {
            sTracker.sendView(pageName);
        }
    }

    /**
     * アクセス解析用のイベントメソッド
     * 
     * @param category
     * @param action
     * @param label
     */
    public static void trackEvent(String category, String action, String label) {
        if (IS_TRACK) {
            // Each text part goes through formatLogStr, and the event value is always 0.
            sTracker.sendEvent(formatLogStr(category), formatLogStr(action), formatLogStr(label), 0L);
        }
    }

    private static String formatLogStr(String str) {
        // Null or empty input becomes an empty string, and round brackets become square ones, e.g.
        // "load(x)" is sent as "load[x]".
        return TextUtils.isEmpty(str) ? "" : str.replace("(", "[").replace(")", "]");
    }

    private static String getAppVersion(Context context) {
        String version = "";
        if (context != null) {
            try {
                Context appCon = context.getApplicationContext();
                String pn = appCon.getApplicationContext().getPackageName();
                // Any failure here, including an unknown package name, is swallowed and leaves the
                // version as an empty string.
                PackageInfo pi = appCon.getPackageManager().getPackageInfo(pn, PackageManager.GET_META_DATA);
                version = pi.versionName;
            } catch (Exception e) {
                // ignore.
            }
        }
        return version;
    }

    public static String getVersionLabel() {
        // Produces e.g. "[Product]:p, [Model]:m, [Android SDK]:4.1" from the Build fields; used as
        // the label of the error and exception events.
        return "[Product]:" + Build.PRODUCT + ", [Model]:" + Build.MODEL + ", [Android SDK]:" + Build.VERSION.RELEASE;
    }

    public static void trackEventDeviceModel() {
        trackEvent("DeviceModel", Build.PRODUCT + "[" + Build.MODEL + "]", Build.VERSION.RELEASE + "");
    }

    public static void trackEventOsVersion() {
        trackEvent("OsVersion", Build.VERSION.RELEASE + "", Build.PRODUCT + "[" + Build.MODEL + "]");
    }

    public static void trackEventAppVersion() {
        trackEvent("AppVersion", sAppVersion, Build.PRODUCT + "[" + Build.MODEL + "]: " + Build.VERSION.RELEASE);
    }

    /**
     * ユーザーイベントをトラッキングします。
     * Actionにアプリバージョンと初回起動／ログインの有無(first:regist:unregist)、Labelに起動回数をセットします。
     */
    public static void trackEventUser(Context context, boolean isLogin) {
        int launchCount = getLaunchCount(context);

        String action;
        // With no recorded launch yet (count 0), the action is first whatever the login flag;
        // after one addLaunchCount the count is 1 and the flag picks regist or unregist.
        if (launchCount < 1) {
            action = "first";
        } else {
            action = isLogin ? "regist" : "unregist";
        }

        // The label carries the raw count as text, e.g. "3".
        trackEvent("User", "[App Ver]:" + sAppVersion + ", [Action]:" + action, launchCount + "");
    }

    public static void trackEventApiTransaction(String method, int status) {
        trackEventApiTransaction(method, String.valueOf(status));
    }

    public static void trackEventApiTransaction(String method, String status) {
        trackEvent("ApiTransaction", "[App Ver]:" + sAppVersion + ", [Method]:" + method, "[ResponseCode]:" + status);
    }

    public static void trackEventApiError(String method, Exception e) {
        // e.toString() puts the exception class and message into the action; any brackets in it
        // are turned into square ones by trackEvent.
        trackEvent("ApiError", "[App Ver]:" + sAppVersion + ", [Method]:" + method + ", [Log]:" + e.toString(), getVersionLabel());
    }

    public static void trackEventApiError(String method, String log) {
        trackEvent("ApiError", "[App Ver]:" + sAppVersion + ", [Method]:" + method + ", [Log]:" + log, getVersionLabel());
    }

    public static void trackEventException(String log) {
        trackEvent("Exception", "[App Ver]:" + sAppVersion + ", [Log]:" + log, getVersionLabel());
    }

    public static void trackEventPost(String action, String label) {
        // Unlike the other category helpers, the action is sent without the [App Ver] prefix.
        trackEvent("PostEntryTransaction", action, label);
    }

    public static void trackEventTutorial(String action, String label) {
        trackEvent("Tutorial", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    public static void trackEventWelcome(String action, String label) {
        trackEvent("Welcome", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    public static void trackEventActivity(String action, String label) {
        trackEvent("Activity", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    public static void trackEventLogin(String action, String label) {
        trackEvent("Login", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    public static void trackEventEtc(String action, String label) {
        trackEvent("Etc", "[App Ver]:" + sAppVersion + ", [Action]:" + action, label);
    }

    // ------------------ユーザ情報保存--------------------------------

    public static int getLaunchCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing has been saved, which trackEventUser reads as a first launch.
        int launchCount = pref.getInt(KEY_LAUNCH_COUNT, 0);
        return launchCount;
    }

    public static void addLaunchCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        int launchCount = pref.getInt(KEY_LAUNCH_COUNT, 0);
        launchCount++;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_LAUNCH_COUNT, launchCount);
        // commit writes synchronously, so a getLaunchCount right after this call sees the new
        // count.
        editor.commit();
    }

}
