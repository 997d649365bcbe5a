/*
 * Small working replacement for the push-notification SDK's client
 * (jp.co.cyberagent.notification.gcm), which no registry serves: registers this device's GCM
 * registration id, reads and sets the user's notification setting, and sends a push message,
 * each as a call to the push server through the RPCManager of the user.
 */
package jp.co.cyberagent.notification.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.notification.gcm.common.external.dto.NotificationSettingDto;
import jp.co.cyberagent.notification.gcm.common.external.dto.PushMessageDto;
import jp.co.cyberagent.notification.gcm.rpc.RPCManager;
import jp.co.cyberagent.notification.gcm.rpc.RequestListener;

public class AmebaNotificationClient {

    /** The GCM sender (project) that registrations are asked for. */
    static final String SENDER_ID = "nowsoku";

    private final RPCManager mManager;

    private final Context mContext;

    public AmebaNotificationClient(RPCManager manager, Context context) {
        mManager = manager;
        mContext = context.getApplicationContext();
    }

    /**
     * Registers this device for the manager's user. Without a registration id yet, one is asked
     * of GCM first; BaseGcmService registers it when GCM hands it over.
     */
    public void registDevice() {
        String registrationId = GCMRegistrar.getRegistrationId(mContext);
        if (registrationId.length() == 0) {
            GCMRegistrar.register(mContext, SENDER_ID);
        } else {
            registDevice(registrationId);
        }
    }

    void registDevice(String registrationId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("registrationId", registrationId);
        mManager.call("registDevice", params, Void.class, null);
    }

    public void getNotificationSetting(RequestListener<NotificationSettingDto> listener) {
        mManager.call("getNotificationSetting", new HashMap<String, Object>(), NotificationSettingDto.class, listener);
    }

    public void setNotificationSetting(NotificationSettingDto setting, RequestListener<Void> listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("notificationApproval", setting.notificationApproval);
        mManager.call("setNotificationSetting", params, Void.class, listener);
    }

    /** Sends the message to each device of the user; the listener gets how many it reached. */
    public void sendMessage(String userId, PushMessageDto message, RequestListener<Integer> listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("to", userId);
        params.put("message", message);
        mManager.call("sendMessage", params, Integer.class, listener);
    }
}
