/*
 * Plain stand-in for the Google Cloud Messaging client's GCMRegistrar (com.google.android.gcm),
 * which no registry serves and whose service is shut down. Registration gives an id at once: it
 * is made here and handed to the app the way GCM hands it, as a REGISTRATION broadcast that
 * GCMBroadcastReceiver passes on to the app's GCMIntentService, which stores it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";

    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
        intent.setPackage(context.getPackageName());
        // Only the first sender id is used; GCM registers the app with every sender id given.
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, senderIds[0] + ":" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    /** The stored registration id, or "" when the app has none yet. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
