/*
 * Plain stand-in for the F.O.X ad-measurement SDK's LtvManager, which no registry serves.
 */
package jp.appAdForce.android;

import android.util.Log;

public class LtvManager {

    private final AdManager mAdManager;

    public LtvManager(AdManager adManager) {
        mAdManager = adManager;
    }

    public void setLtvCookie() {
        // Only logs, whereas the SDK sets the LTV cookie.
        Log.d("LtvManager", "setLtvCookie");
    }
}
