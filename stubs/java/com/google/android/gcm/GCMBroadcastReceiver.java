/*
 * Plain stand-in for the Google Cloud Messaging client's GCMBroadcastReceiver
 * (com.google.android.gcm), which no registry serves: the receiver that GCM's REGISTRATION and
 * RECEIVE broadcasts reach; it starts the app's GCMIntentService with the intent.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
