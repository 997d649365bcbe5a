/*
 * Plain stand-in for the F.O.X ad-measurement SDK's AdManager, which no registry serves: it logs
 * what it is told and sends nothing.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager {

    final Context mContext;

    public AdManager(Context context) {
        mContext = context;
    }

    public void sendConversion(String url) {
        Log.d("AdManager", "sendConversion " + url);
    }

    public void setUrlScheme(Intent intent) {
        Log.d("AdManager", "setUrlScheme " + intent.getData());
    }
}
