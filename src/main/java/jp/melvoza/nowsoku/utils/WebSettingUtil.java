/*
 * Prepares the app's WebViews with shared base settings, optional Basic authentication, an app
 * user agent suffix and the JavaScript callback, then enables hardware acceleration for the window
 * unless the device is blacklisted. The blacklist lives in two static sets. saveBlacklist fills
 * them and also writes the lists through HaBlacklistDao, and loadBlacklist fills them back from
 * that store. enableHardwareAccelarate only reads the sets. Until one of the two fill methods has
 * run, both sets are empty and no device counts as blacklisted.
 */
package jp.melvoza.nowsoku.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.melvoza.framework.utils.VersionUtil;
import jp.melvoza.framework.utils.WebViewUtil;
import jp.melvoza.nowsoku.constant.Constants;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.db.HaBlacklistDao;
import jp.melvoza.nowsoku.response.HaBlacklist;

public final class WebSettingUtil {

    /** デバッグフラグ. */
    public static final boolean DEBUG = false;
    public static final String TAG = "WebSettingUtil";

    /** ハードウェアアクセラレータの無効化リスト. */
    private static final CopyOnWriteArraySet<String> BLACKLIST_MODELS = new CopyOnWriteArraySet<String>();  
    /**
     * Compared with Build.DEVICE; a match in either set is enough to switch this WebView to
     * software drawing.
     */
    private static final CopyOnWriteArraySet<String> BLACKLIST_DEVICES = new CopyOnWriteArraySet<String>();

    /**private constructor. */
    private WebSettingUtil() {
    }
    
    
    /**
     * ユーザーエージェントを取得します。
     * 
     * @param context コンテキスト
     * 
     * @return ユーザーエージェント
     */
    public static String getUserAgent(Context context) {
        // A throwaway WebView is built only to read the platform default user agent, and it is
        // destroyed right after reading.
        WebView webview = new WebView(context);
        WebSettings settings = webview.getSettings();
        // With language ja, the result ends in the version name followed by ";ja;)".
        // amebanowSetting appends the same suffix, so this value matches what configured WebViews
        // send.
        String userAgent = settings.getUserAgentString() + " CaWebApp/1.0(nowsokuhou;"
            + VersionUtil.getVersionName(context) + ";" + Locale.getDefault().getLanguage() + ";)";
        
        webview.destroy();
        
        return userAgent;
    }


    /**
     * Webviewの基本設定を行います。
     * 
     * @param context コンテキスト
     * @param webview 対象となるWebView
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    public static void amebanowSetting(Context context, WebView webview) {
        // Shared framework settings go first, so the lines below override anything they set on the
        // same WebSettings.
        WebViewUtil.applyBaseWebSettings(context, webview);
        
        WebSettings setting = webview.getSettings();
        setting.setLightTouchEnabled(false);

        // Only when the Urls flag is on: stored HTTP auth credentials are cleared from the WebView
        // database, then one ID and password are registered for two hosts, each both bare and with
        // port 80, under the same realm.
        if (Urls.BASIC_AUTHORIZE) {
            // Basic認証の設定を行う
            WebViewDatabase viewDb = WebViewDatabase.getInstance(context);

            viewDb.clearHttpAuthUsernamePassword();
            webview.setHttpAuthUsernamePassword("staging1.example", "MemberCertification",
                Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
            webview.setHttpAuthUsernamePassword("staging1.example:80", "MemberCertification",
                Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
            webview.setHttpAuthUsernamePassword("staging2.example", "MemberCertification",
                Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
            webview.setHttpAuthUsernamePassword("staging2.example:80", "MemberCertification",
                    Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
        }

        // ユーザーエージェント書き換え
        setting.setUserAgentString(setting.getUserAgentString() + " CaWebApp/1.0(nowsokuhou;"
            + VersionUtil.getVersionName(context) + ";"
            + Locale.getDefault().getLanguage() + ";)");
        
        // JavaScriptCallbackの登録
        jp.melvoza.nowsoku.view.WebViewUtil.setJsCallback(webview);
        
        // ハードウェアアクセラレータの適用.
        enableHardwareAccelarate(context, webview);
    }
 
    
    /** 
     * ハードウェアアクセラレートの適用ロジック.
     * 
     * HoneyComb以降のOSで、Activityのコンテキストの場合のみ、ハードウェアアクセラレータを有効にします。
     * ブラックリスト機能を有効にしているため、適用されない端末も存在します。
     * 
     * @param context コンテキスト.
     * @param webview WebView.
     * 
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void enableHardwareAccelarate(Context context, WebView webview) {
        
        // API 11 and later only, since setLayerType and the window flag used below need that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            
            // ActivityContext以外の場合は処理を行わない.
            if (!(context instanceof Activity)) {
                // Acceleration is a window flag, so a non-Activity context has no window to set it
                // on, and the WebView is left as is even when it is blacklisted.
                return;
            }            
            
            if (BLACKLIST_MODELS.contains(Build.MODEL) || BLACKLIST_DEVICES.contains(Build.DEVICE)) {
                
                // Blacklisted: only this WebView is drawn in a software layer, and the window flag
                // is not touched.
                webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);                
                
                DLog.d(TAG, "disable HA");
    
            } else {
                
                DLog.d(TAG, "enable HA : model = %s, device = %s", Build.MODEL, Build.DEVICE);
                Activity activity = (Activity) context;
                // The flag is set on the whole Activity window, so every view in it is
                // accelerated, not only this WebView.
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                
            }
        }  
    }
    
    
    /** 
     * ブラックリストの保存ロジック.
     * 
     * @param context コンテキスト.
     * @param blacklist ブラックリーストデータ.
     */
    public static void saveBlacklist(Context context, HaBlacklist blacklist) {
        
        // The sets are replaced, not merged, so entries missing from the new blacklist are
        // dropped.
        BLACKLIST_MODELS.clear();
        BLACKLIST_DEVICES.clear();
        
        BLACKLIST_MODELS.addAll(blacklist.getModels());
        BLACKLIST_DEVICES.addAll(blacklist.getDevices());
        
        HaBlacklistDao db = new HaBlacklistDao(context);
        // Stored rows are deleted before writing, so the store holds exactly the latest lists,
        // which loadBlacklist later reads back.
        db.deleteAll();
        db.setModels(blacklist.getModels());
        db.setDevices(blacklist.getDevices());
        
        DLog.d(TAG, "blacklist : models %s", BLACKLIST_MODELS);
        DLog.d(TAG, "blacklist : devices %s", BLACKLIST_DEVICES);
    }
    
    
    /** 
     * ブラックリストの読み込み.
     * 
     * @param context コンテキスト.
     */
    public static void loadBlacklist(Context context) {
        
        HaBlacklistDao db = new HaBlacklistDao(context);
        // Same clear-then-fill as saveBlacklist, but from the stored rows, so the last saved lists
        // apply again without another saveBlacklist call.
        BLACKLIST_MODELS.clear();
        BLACKLIST_DEVICES.clear();
        BLACKLIST_MODELS.addAll(db.getModels());
        BLACKLIST_DEVICES.addAll(db.getDevices());
        
        DLog.d(TAG, "blacklist : models %s", BLACKLIST_MODELS);
        DLog.d(TAG, "blacklist : devices %s", BLACKLIST_DEVICES);
    }
}
