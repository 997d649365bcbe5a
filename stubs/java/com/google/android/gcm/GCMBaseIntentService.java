/*
 * Plain stand-in for the Google Cloud Messaging client's GCMBaseIntentService
 * (com.google.android.gcm), which no registry serves: the IntentService that GCM's intents reach
 * through GCMBroadcastReceiver. A REGISTRATION intent stores its registration id and calls
 * onRegistered; a RECEIVE intent (the message's fields as string extras) calls onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    static final String EXTRA_REGISTRATION_ID = "registration_id";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (INTENT_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            // An error reply stores a null id here; GCM's client calls onError.
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (INTENT_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
