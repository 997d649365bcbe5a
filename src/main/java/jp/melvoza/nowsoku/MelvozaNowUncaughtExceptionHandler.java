/*
 * Uncaught-exception handler built on the framework base class, with a helper that forwards a
 * stored exception to analytics.
 */
package jp.melvoza.nowsoku;

import android.content.Context;

import jp.melvoza.framework.exception.BaseUncaughtExceptionHandler;
import jp.melvoza.nowsoku.logic.GATrackerV2;

public class MelvozaNowUncaughtExceptionHandler extends BaseUncaughtExceptionHandler {

    public MelvozaNowUncaughtExceptionHandler(Context context) {
        super(context);
    }

    public static void sendLatestException(Context context) {
        final String exception = loadLatestException(context);
        if (exception != null && !"".equals(exception)) {
            GATrackerV2.trackEventException(exception);
            // The stored exception is deleted only after it is sent; a null or empty one is left
            // untouched.
            deleteLatestException(context);
        }
    }
}
