/*
 * Turns push messages into status-bar notifications and supplies the identifier that the push base
 * service asks for. getId reports the stored user id. showMessage picks the icon and gives each
 * notification a fresh id from a shared counter. It then builds the tap action from the message's
 * actionType and action, and posts the notification only when an action was built.
 */
package jp.melvoza.nowsoku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

import jp.melvoza.nowsoku.logic.MelvozaGcmLogic;
import jp.melvoza.nowsoku.utils.DLog;
import jp.co.cyberagent.notification.gcm.BaseGcmService;
import jp.co.cyberagent.notification.gcm.common.external.dto.MessageDto;
import jp.co.cyberagent.notification.gcm.util.ResourceUtil;

public class GCMIntentService extends BaseGcmService {
    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Process-wide counter starting at 1. getAndIncrement hands out 1, 2, 3 and so on, so each
     * notification gets a distinct id and does not overwrite an earlier one while the process
     * lives.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);

    @Override
    public String getId(Context context) {
        String userId = MelvozaGcmLogic.getInstance(context).getUserId();
        // A missing user id is reported as an empty string instead of null.
        return userId != null ? userId : "";
    }

    @Override
    protected void showMessage(Context context, Intent intent, MessageDto messageDto) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence statusBarText = messageDto.ticker;
        // The drawable named icon is preferred; ic_launcher is looked up only when the first
        // lookup yields null.
        Integer iconId = ResourceUtil.getResource(context, "drawable").get("icon");
        if (iconId == null) {
            iconId = ResourceUtil.getResource(context, "drawable").get("ic_launcher");
        }
        Notification notification = new Notification(iconId, statusBarText, System.currentTimeMillis());
        final int notificationId = SEQUENCE.getAndIncrement();
        PendingIntent contentIntent = null;
        // Type 1 and any unknown type open a pending intent on an empty Intent. Types 2 to 4 need
        // a non-null action; with a null action, contentIntent stays null and nothing is posted.
        if (1 == messageDto.actionType) {
            contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(),
                    0);
        } else if (2 == messageDto.actionType) {
            if (messageDto.action != null) {
                // Type 2 treats action as an intent action string. The new-task flag is needed
                // because the activity is started from a notification rather than from another
                // activity.
                Intent applicationIntent = new Intent(messageDto.action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent = PendingIntent.getActivity(
                        context,
                        0,
                        applicationIntent,
                        0);
            }
        } else if (3 == messageDto.actionType) {
            if (messageDto.action != null) {
                // Type 3 treats action as a URI, for example a web address, and opens it with
                // ACTION_VIEW.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageDto.action));
                contentIntent = PendingIntent.getActivity(
                        context,
                        0,
                        webIntent,
                        0);
            }
        } else if (4 == messageDto.actionType) {
            if (messageDto.action != null) {
                Intent afterIntent = null;
                boolean isActivityCheck = true;
                try {
                    // Type 4 treats action as a fully qualified class name; if the class cannot be
                    // loaded, the tap falls back to an empty Intent below.
                    afterIntent = new Intent(context, Class.forName(messageDto.action));
                } catch (ClassNotFoundException e) {
                    isActivityCheck = false;
                }
                if (isActivityCheck) {
                    afterIntent.setAction(Intent.ACTION_VIEW);
                    // extendInfo is attached only when it is neither null nor empty.
                    if (!(messageDto.extendInfo == null || "".equals(messageDto.extendInfo))) {
                        afterIntent.putExtra("extendInfo", messageDto.extendInfo);
                    }
                    // The notification id as request code gives each notification its own pending
                    // intent, so a later push's extendInfo does not replace this one's.
                    contentIntent = PendingIntent.getActivity(
                            context,
                            notificationId,
                            afterIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    contentIntent = PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(),
                            0);
                }
            }
        } else {
            contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(),
                    0);
        }

        if (contentIntent != null) {
            notification.setLatestEventInfo(context, messageDto.title, messageDto.message, contentIntent);
            // The assignment replaces any earlier flags, leaving only auto-cancel so the
            // notification is dismissed when tapped; vibration is then added to the defaults.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            DLog.d(TAG, "通知内容 Message:" + messageDto.message + ", ActionType:" + messageDto.actionType + ", Action:" + messageDto.action);
            notificationManager.notify(notificationId, notification);
            DLog.d(TAG, "端末へ通知");
        }
    }
}
