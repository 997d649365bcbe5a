/*
 * Drives polling with a self-rescheduling alarm. A start or interval intent sends the notification
 * broadcast and then sets a one-shot wakeup alarm REPEAT_INTERVAL ahead that restarts this service
 * with the interval action; a stop intent cancels that alarm.
 */
package jp.melvoza.amebasp.common.android.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.notification.NotificationConst;

public class NotificationWatchService extends Service
{

	private static final String TAG = NotificationWatchService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Intent intervalIntent = new Intent(getApplicationContext(),NotificationWatchService.class);
		intervalIntent.setAction("interval");

		// Built the same way on every call, so the PendingIntent used for cancel matches the one
		// the alarm was set with.
		PendingIntent sender = PendingIntent.getService(this, 0, intervalIntent, 0);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		if(null == intent){
			return;
		}

		String action = intent.getAction();

		if("start".equals(action) || "interval".equals(action)){
			try{
				SpLog.d(TAG, "sendBroadcast");
				Intent notificationIntent = new Intent("jp.melvoza.amebasp.common.android.NOTIFICATION");
				sendBroadcast(notificationIntent);
			}catch(Exception ee){
				SpLog.d(TAG, "sendBroadcast error", ee);
			}finally{
				// Being in finally, the next alarm is set even if the broadcast throws, so the
				// loop keeps going.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ NotificationConst.REPEAT_INTERVAL, sender);
			}
		}else if("stop".equals(action)){
			am.cancel(sender);
		}
	}
}
