/*
 * Application entry point. At start it sets up tracking, starts an analytics session, installs the
 * app's uncaught-exception handler and loads the web blacklist. It ends the session on terminate
 * and records low-memory events.
 */
package jp.melvoza.nowsoku;

import android.app.Application;

import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.utils.WebSettingUtil;

public class MelvozaNowApplication extends Application {
    private static final String TAG = MelvozaNowApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        MelvozaPatriotTracker.init(this);
        GATrackerV2.startNewSession(this);
        // Replaces the default handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new MelvozaNowUncaughtExceptionHandler(this));

        WebSettingUtil.loadBlacklist(this);
    }

    @Override
    public void onTerminate() {
        GATrackerV2.stopSession();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        GATrackerV2.trackEventLowMemory();
    }


}
