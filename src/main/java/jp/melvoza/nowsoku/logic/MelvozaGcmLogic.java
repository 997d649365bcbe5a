/*
 * Registers this device for push notifications and keeps the notification on/off setting, using
 * the notification client library and one private SharedPreferences file. The registration methods
 * throttle themselves: they skip the request when the same user was registered less than 24 hours
 * ago. After registering, they save the user id and a timestamp. registDeviceAndUserId first posts
 * the device to the app API through MelvozaNowApi and registers with the notification service only
 * when that returns 200. setEnable and getRemoteEnable push or fetch the setting remotely and
 * mirror the result into the local flag read by isEnable, reporting through EnableRequestListener.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.cyberagent.notification.gcm.AmebaNotificationClient;
import jp.co.cyberagent.notification.gcm.common.external.dto.MessageDto;
import jp.co.cyberagent.notification.gcm.common.external.dto.NotificationSettingDto;
import jp.co.cyberagent.notification.gcm.common.external.dto.PushMessageDto;
import jp.co.cyberagent.notification.gcm.rpc.RPCManager;
import jp.co.cyberagent.notification.gcm.rpc.RequestListener;

public final class MelvozaGcmLogic {
    
    public static final String TAG = MelvozaGcmLogic.class.getSimpleName();
    
    public static final boolean DEBUG = false;

    private static final String KEY_ENABLE_NOTIFICATION = "key_enable_notification";

    private static final String KEY_USER_ID = "key_user_id";

    private static final String KEY_LAST_REGISTED = "key_last_registed";

    /**
     * Name of the private preferences file behind every key above: last user id, last registration
     * time and the enable flag.
     */
    private static final String PREF_KEY = "amebanow_notification";
    
    /**
     * Stored timestamps are 14 digits, year through second, with no separators; dateParse and
     * dateFormat use this same pattern so a saved value parses back.
     */
    private static final String FULL_DATE_FORMAT = "yyyyMMddHHmmss";

    private Context mContext;

    private static MelvozaGcmLogic sInstance = null;
    
    private MelvozaGcmLogic(Context context) {
        // Keeping the application context lets this singleton outlive whatever Activity or Service
        // first asked for it.
        mContext = context.getApplicationContext();
    }
    
    public static synchronized MelvozaGcmLogic getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new MelvozaGcmLogic(context);
        }
        return sInstance;
    }

    /**
     * 暫定処理：アメブロIDが取れなくても、RegistrationIdの取得だけしておく
     */
    public void registDummy() {
        // Registers under the placeholder id "_". That id is then saved as the last user, so a
        // later call with a real id differs from it and registers again even within 24 hours.
        registUserId("_");
    }
    
    public void registUserId(String userId) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        //最終リクエストから24時間以上経ってる場合or最終リクエストと実行ユーザが異なる場合は登録
        String lastRegisted = pref.getString(KEY_LAST_REGISTED, null);
        // The request is skipped only when all three hold: a stored time parses, under 24 hours
        // have passed, and the stored user equals userId. Example: "abc" registered 10 hours ago,
        // then registUserId("abc") returns early, while registUserId("xyz") registers. A missing
        // or unparseable time always registers.
        if(lastRegisted != null) {
            Date last = dateParse(lastRegisted);
            if(last != null) {
                Date now = new Date();
                long lastMillis = last.getTime();
                long nowMillis = now.getTime();
                long elapsed = nowMillis - lastMillis;
                // 60*60*24*1000 = 86,400,000, which fits in int before widening to long. A
                // negative elapsed value, as when the device clock moved back, also counts as
                // within 24 hours.
                long oneDayMillis = 60 * 60 * 24 * 1000;    //24h
                if(elapsed < oneDayMillis) {
                    //最終リクエストから24h以内の場合、ユーザが異なる場合のみリクエスト
                    String lastUserId = pref.getString(KEY_USER_ID, null);
                    if((lastUserId != null) && lastUserId.equals(userId)) {
                        //同一ユーザなのでリクエストはしない
                        return;
                    }
                }
            }
        }
        
        //RegistrationIDを取得してユーザID登録
        RPCManager manager = new RPCManager(mContext, userId);
        AmebaNotificationClient client = new AmebaNotificationClient(manager, mContext);
        // The user id and time are saved as soon as registDevice returns; nothing here waits on
        // the outcome of the registration.
        client.registDevice();
        
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(KEY_USER_ID, userId);
        edit.putString(KEY_LAST_REGISTED, dateFormat(new Date()));
        // commit writes synchronously, so the next call sees the new throttle state at once.
        edit.commit();
    }
    
    public void registDeviceAndUserId(final String userId) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        //最終リクエストから24時間以上経ってる場合or最終リクエストと実行ユーザが異なる場合は登録
        String lastRegisted = pref.getString(KEY_LAST_REGISTED, null);
        // Same 24-hour, same-user throttle as registUserId.
        if(lastRegisted != null) {
            Date last = dateParse(lastRegisted);
            if(last != null) {
                Date now = new Date();
                long lastMillis = last.getTime();
                long nowMillis = now.getTime();
                long elapsed = nowMillis - lastMillis;
                long oneDayMillis = 60 * 60 * 24 * 1000;    //24h
                if(elapsed < oneDayMillis) {
                    //最終リクエストから24h以内の場合、ユーザが異なる場合のみリクエスト
                    String lastUserId = pref.getString(KEY_USER_ID, null);
                    if((lastUserId != null) && lastUserId.equals(userId)) {
                        //同一ユーザなのでリクエストはしない
                        return;
                    }
                }
            }
        }
        
        //DeviceIDをアメブロAPIに設定
        MelvozaNowApi api = MelvozaNowApi.getInstance(mContext);
        // setDevice runs asynchronously. Registration and saving happen only if it reports 200.
        // Any other status, including 900 for a failed request, saves nothing, so the next call
        // tries again without waiting 24 hours.
        api.setDevice(new MelvozaNowApi.OnResponseListener<String>() {
            @Override
            public void onResult(int status, String message, String contents) {
                if(status == HttpURLConnection.HTTP_OK) {
                    //RegistrationIDを取得してユーザID登録
                    RPCManager manager = new RPCManager(mContext, userId);
                    AmebaNotificationClient client = new AmebaNotificationClient(manager, mContext);
                    client.registDevice();
                    
                    SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString(KEY_USER_ID, userId);
                    edit.putString(KEY_LAST_REGISTED, dateFormat(new Date()));
                    edit.commit();
                    
                }
            }
        });
    }
    
    /**
     * Returns null until a registration has saved a user id; setEnable and getRemoteEnable pass
     * this value to RPCManager as is.
     */
    public String getUserId() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        String userId = pref.getString(KEY_USER_ID, null);

        return userId;
    }
    
    public String getRegistrationId() {
        
        String registrationId = GCMRegistrar.getRegistrationId(mContext);
        
        return registrationId;
    }
    
    public static interface EnableRequestListener {
        public void onSuccess(boolean enable);
        public void onFailure(Throwable t);
    }
    
    /**
     * The local flag changes only after the server confirms the new setting; on failure the stored
     * value is left as it was and the error goes to the listener.
     */
    public void setEnable(final boolean enable, final EnableRequestListener listener) {
        RPCManager manager = new RPCManager(mContext, getUserId());
        AmebaNotificationClient client = new AmebaNotificationClient(manager, mContext);
        
        NotificationSettingDto settingDto = new NotificationSettingDto();
        settingDto.notificationApproval = enable;
        client.setNotificationSetting(settingDto, new RequestListener<Void>(){

            @Override
            public void onSuccess(Void arg) {
                //ローカル設定値更新
                SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(KEY_ENABLE_NOTIFICATION, enable);
                edit.commit();
                
                //コールバック
                if(listener != null) {
                    listener.onSuccess(enable);
                }
            }


            @Override
            public void onFailure(Throwable t) {
                //コールバック
                if(listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }
    
    public boolean isEnable() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to true when no setting has been stored yet.
        return pref.getBoolean(KEY_ENABLE_NOTIFICATION, true);
    }
    
    public void getRemoteEnable(final EnableRequestListener listener) {
        RPCManager manager = new RPCManager(mContext, getUserId());
        AmebaNotificationClient client = new AmebaNotificationClient(manager, mContext);
        
        // On a non-null setting, the server value overwrites the local flag before the listener
        // hears it, so isEnable matches the server afterward.
        client.getNotificationSetting(new RequestListener<NotificationSettingDto>(){

            @Override
            public void onSuccess(NotificationSettingDto dto) {
                // A null setting from the server is reported as a failure.
                if(dto != null) {
                    boolean enable = dto.notificationApproval;
                    
                    //ローカル設定値更新
                    SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean(KEY_ENABLE_NOTIFICATION, enable);
                    edit.commit();
                    
                    //コールバック
                    if(listener != null) {
                        listener.onSuccess(enable);
                    }
                } else if(listener != null) {
                    listener.onFailure(new IllegalStateException("notification setting is null"));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                //コールバック
                if(listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }
    
    /**
     * Returns null for null input or text that does not parse; registUserId and
     * registDeviceAndUserId then treat the time as unknown and register.
     */
    private static Date dateParse(String stringDate) {
        Date date = null;
        if (null != stringDate) {
            // A new formatter on each call, because SimpleDateFormat keeps internal state and must
            // not be shared across threads.
            SimpleDateFormat sdf = new SimpleDateFormat(FULL_DATE_FORMAT, Locale.JAPAN);
            try {
                date = sdf.parse(stringDate);
            } catch (ParseException e) {
                return null;
            }                                
        }
        return date;
    }
    
    private static String dateFormat(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(FULL_DATE_FORMAT, Locale.JAPAN);
        return sdf.format(date);
    }
    
    /**
     * Builds a fixed push message and sends it to the stored user id. The RPCManager here uses the
     * passed context and a fixed id, not mContext.
     */
    public void sendMessage(Context context) {
        RPCManager manager = new RPCManager(context, "hoge");
        AmebaNotificationClient client = new AmebaNotificationClient(manager, context);
        
        MessageDto data = new MessageDto();
        data.action = "あくしょん";
        data.actionType = 3;
        data.action = "app://dev.app.example/notice/index";
        data.message = "めっせーじ";
        data.ticker = "てぃっかー";
        data.title = "たいとる";
        
        PushMessageDto message = new PushMessageDto();
        message.collapseKey = "1";
        message.delayWhileIdle = true;
        message.data = data;

        // The null listener means no result or error from the send is reported.
        client.sendMessage(getUserId(), message, null);
    }
}
