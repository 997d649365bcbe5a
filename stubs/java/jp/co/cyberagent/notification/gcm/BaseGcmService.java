/*
 * Small working replacement for the push-notification SDK's GCM service
 * (jp.co.cyberagent.notification.gcm), which no registry serves. A registration id from GCM is
 * registered with the push server for the user that getId names; a message intent (its fields as
 * string extras) becomes a MessageDto handed to showMessage.
 */
package jp.co.cyberagent.notification.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.cyberagent.notification.gcm.common.external.dto.MessageDto;
import jp.co.cyberagent.notification.gcm.rpc.RPCManager;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class BaseGcmService extends GCMBaseIntentService {

    /** The id of the user whom this device's notices are for. */
    public abstract String getId(Context context);

    protected abstract void showMessage(Context context, Intent intent, MessageDto messageDto);

    @Override
    protected void onRegistered(Context context, String registrationId) {
        new AmebaNotificationClient(new RPCManager(context, getId(context)), context).registDevice(registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        MessageDto dto = new MessageDto();
        dto.ticker = intent.getStringExtra("ticker");
        dto.title = intent.getStringExtra("title");
        dto.message = intent.getStringExtra("message");
        dto.action = intent.getStringExtra("action");
        dto.actionType = NumberUtils.toInt(intent.getStringExtra("actionType"));
        dto.extendInfo = intent.getStringExtra("extendInfo");
        showMessage(context, intent, dto);
    }
}
