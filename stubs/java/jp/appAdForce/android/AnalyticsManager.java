/*
 * Plain stand-in for the F.O.X ad-measurement SDK's AnalyticsManager, which no registry serves.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {

    public static void sendStartSession(Context context) {
        // Only logs, whereas the SDK sends the session start.
        Log.d("AnalyticsManager", "sendStartSession");
    }
}
