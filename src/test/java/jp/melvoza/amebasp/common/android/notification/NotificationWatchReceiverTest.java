/*
 * Drives the notification path end to end against the stub server. Each tick of the watch service
 * broadcasts to NotificationWatchReceiver, which takes taro's queued messages and posts system
 * notifications. pollAsTaro must run first in each test: it logs in, registers the receiver and
 * stores taro's approved message types. The first test shows that a message stays queued while no
 * type is approved, and is shown with its view intent once the type is approved and the cached
 * setting is refreshed. The second shows that notifications launching apps and activities all keep
 * live tap intents.
 */
package jp.melvoza.amebasp.common.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.List;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.amebasp.common.notification.NotificationConst;
import jp.melvoza.amebasp.common.notification.NotificationSettingDto;
import jp.melvoza.nowsoku.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationWatchReceiverTest extends AmebaspTestCase {

    /** One tick of the watch service: it broadcasts to the receiver and sets the next alarm. */
    private void tick() {
        // The service is started with the start action and start id 1. Each tick builds a fresh
        // service instance.
        Robolectric.buildService(NotificationWatchService.class, new Intent(NotificationConst.INTENT_ACTION_START))
                .create().startCommand(0, 1);
    }

    /** Logs taro in, has the receiver take the ticks and sets taro's notification setting. */
    private MelvozaSPNotificationClient pollAsTaro(long approvalMessageType) throws Exception {
        logIn();
        // The service's broadcast reaches the receiver only through this registration on the
        // application context.
        app.registerReceiver(new NotificationWatchReceiver(), new IntentFilter(NotificationConst.MSG_NOTIFICATION));
        MelvozaSPNotificationClient client = new MelvozaSPNotificationClient(manager);
        Result<Void> set = new Result<Void>();
        // The arguments are enabled, from-time 0, to-time 0 and the approval type. set.get() waits
        // for the call, so the setting is in place before the caller ticks.
        client.setNotificationSetting(true, 0, 0, approvalMessageType, set);
        set.get();
        return client;
    }

    @Test
    public void notificationIsReceivedByPollingAndShown() throws Exception {
        MelvozaSPNotificationClient client = pollAsTaro(0);
        Result<Void> sent = new Result<Void>();
        client.sendMessage("taro", "コメントが届きました", NotificationConst.ACTION_TYPE_URI, "http://now.melvoza.jp/", sent);
        sent.get();
        // This is the stub server's own list for taro, so later checks watch it drain as the
        // receiver takes messages.
        List<?> queue = server.rpc.messages.get("taro");
        assertEquals(1, queue.size());

        // GAME_ID 0 is a Melvoza app, which takes no message while no message type is approved
        NotificationPreferenceManager preferences = new NotificationPreferenceManager(app);
        // A nonzero last-fetch time shows that the receiver has polled. The extra half second
        // gives a late notification time to appear before the test asserts that none did.
        tick();
        waitFor(() -> preferences.getDataGetLastTime() != 0);
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The message is still on the server, so it was left queued rather than taken and dropped.
        assertEquals(1, queue.size());
        // The service schedules the next alarm even when nothing was shown.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        Result<Void> approve = new Result<Void>();
        client.setNotificationSetting(true, 0, 0, NotificationConst.APPROVALMESSAGETYPE_NEWMESSAGE, approve);
        approve.get();
        Result<NotificationSettingDto> cached = new Result<NotificationSettingDto>();
        // The locally cached setting is refreshed after the server change and before the next
        // tick.
        client.updateCacheNotificationSetting(app, cached);
        cached.get();
        tick();
        // An empty server queue means the receiver has taken the message.
        waitFor(queue::isEmpty);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("なうそく", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("コメントが届きました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent wrapped in the tap PendingIntent. For a URI action,
        // that intent views the URI that was sent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("http://now.melvoza.jp/"), tap.getData());
    }

    @Test
    public void earlierAppAndActivityLaunchNotificationsKeepTheirTapAction() throws Exception {
        MelvozaSPNotificationClient client = pollAsTaro(NotificationConst.APPROVALMESSAGETYPE_NEWMESSAGE);
        // Two messages launch through an intent filter and two launch an activity. Intent-filter
        // messages carry an action string, and activity messages carry HomeActivity's class name.
        int app2 = NotificationConst.ACTION_TYPE_INTENTFILTER, activity4 = NotificationConst.ACTION_TYPE_ACTIVITY;
        for (int type : new int[] {app2, app2, activity4, activity4}) {
            Result<Void> sent = new Result<Void>();
            client.sendMessage("taro", "お知らせ", type, type == app2 ? "jp.melvoza.nowsoku.OPEN" : HomeActivity.class.getName(), sent);
            sent.get();
        }

        tick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All four notifications must appear before they are checked.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 4);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            // None of the four tap PendingIntents has been cancelled, so a later notification of
            // the same kind did not take away an earlier one's tap action.
            assertFalse(shadowOf(shown.contentIntent).isCanceled());
        }
    }
}
