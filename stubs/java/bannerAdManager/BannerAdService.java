/*
 * Plain stand-in for the banner-ad SDK's BannerAdService, which no registry serves: process()
 * registers nothing.
 */
package bannerAdManager;

import android.content.Context;
import android.util.Log;

public class BannerAdService {

    private final Context mContext;

    public BannerAdService(Context context) {
        mContext = context;
    }

    public void process() {
        Log.d("BannerAdService", "process");
    }
}
