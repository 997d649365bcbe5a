/*
 * Plain stand-in for the BugSense crash-reporting SDK, which no registry serves: it only keeps
 * the API key that a session was started with and sends nothing.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static String sApiKey;

    public static void initAndStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.d("BugSenseHandler", "session started for " + apiKey);
    }
}
