/*
 * Static helpers that each build a fresh AppAdForce manager for the given context and send a
 * conversion, pass on a launch intent's URL scheme, set the LTV cookie or start an analytics
 * session.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.content.Intent;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

/**
 * AppAdForceSDK呼び出し用クラス.
 */
public class FOX {

    public static void registFoxSDK(Context context) {
        new AdManager(context).sendConversion("default");
    }

    public static void setUrlScheme(Context context, Intent intent) {
        AdManager ad = new AdManager(context);
        ad.setUrlScheme(intent);
    }

    public static void setLtvCookie(Context context) {
        AdManager ad = new AdManager(context);
        // The LTV manager is built on the same context's ad manager before the cookie is set.
        LtvManager ltv = new LtvManager(ad);
        ltv.setLtvCookie();
    }

    public static void sendStartSession(Context context) {
        AnalyticsManager.sendStartSession(context);
    }

}
