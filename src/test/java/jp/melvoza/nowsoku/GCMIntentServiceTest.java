/*
 * Drives push-message handling from end to end. A broadcast shaped like a GCM receive intent
 * starts a service, which the test runs itself. The test then picks out the notification the
 * service added and taps it. The single test walks action types 1 to 4 and checks the intent each
 * tap starts. It also checks that an earlier notification still works, with its own extras, after
 * a later one of the same action.
 */
package jp.melvoza.nowsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;

public class GCMIntentServiceTest extends AppTestCase {

    /** Delivers a message as GCM does; gives the notification shown. */
    private Notification push(String actionType, String action) throws Exception {
        return push(actionType, action, "info");
    }

    private Notification push(String actionType, String action, String extendInfo) throws Exception {
        // Binding the broadcast to the app's package keeps other receivers from getting it; the
        // service it starts is only recorded, hence the wait and runStartedServices below.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("ticker", "ticker").putExtra("title", "title " + actionType).putExtra("message", "body")
                .putExtra("actionType", actionType).putExtra("action", action).putExtra("extendInfo", extendInfo));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Captured before the service runs, so that afterwards the new notification can be told
        // apart from older ones.
        List<Notification> before = notifications();
        runStartedServices();
        waitFor(() -> notifications().size() > before.size());
        // The shown notifications come in no set order: the new one is the one not shown before.
        List<Notification> shown = notifications();
        shown.removeAll(before);
        Notification notification = shown.get(0);
        assertEquals("title " + actionType, shadowOf(notification).getContentTitle());
        assertEquals("body", shadowOf(notification).getContentText());
        // The flags must be auto-cancel alone, with no other flag set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
        return notification;
    }

    /** Taps the notification; gives the intent started. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The tapped notification's start is read from the application's shadow, where the sent
        // PendingIntent records it.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent pushAndTap(String actionType, String action) throws Exception {
        return tap(push(actionType, action));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aTappedNoticeDoesWhatItsActionTypeSays() throws Exception {
        // Type 1 with no action: the tap starts an intent with neither an action nor a component.
        Intent none = pushAndTap("1", null);
        assertNull(none.getAction());
        assertNull(none.getComponent());

        String own = "jp.melvoza.nowsoku.OPEN";
        Notification first = push("2", own); // a later notice of the same action leaves it working
        assertEquals(own, pushAndTap("2", own).getAction());
        assertEquals(own, tap(first).getAction());

        // Type 3 takes the action as a URL and opens it with ACTION_VIEW.
        Intent view = pushAndTap("3", "http://now.melvoza.jp/notice/index");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://now.melvoza.jp/notice/index"), view.getData());

        Notification older = push("4", "android.app.Activity", "older"); // a later notice keeps its own extendInfo
        // Type 4 takes the action as an activity class name; this push carries the default
        // extendInfo "info" from the two-argument push.
        Intent activity = pushAndTap("4", "android.app.Activity");
        assertEquals("android.app.Activity", activity.getComponent().getClassName());
        assertEquals("info", activity.getStringExtra("extendInfo"));
        assertEquals("older", tap(older).getStringExtra("extendInfo"));
        // A class name that does not resolve gives an intent with no component.
        assertNull(pushAndTap("4", "no.such.Activity").getComponent());
    }
}
