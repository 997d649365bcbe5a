/*
 * Polls a server for pushed messages and shows each one as a status-bar notification. onReceive
 * runs only on every RECEIVE_INTERVAL-th broadcast and only with a held activity, a network
 * connection, Ameba mode and a valid token. It then queues work on one static single-thread
 * executor: a settings fetch followed by receiveMessage, or receiveMessage alone. receiveMessage
 * checks the stored settings and fetches one message, and sendNotification posts it and deletes it
 * on the server. On a successful delete receiveMessage runs again, so messages are drained one per
 * round trip, and downloaded icons are kept in a static, lock-guarded bitmap cache.
 */
package jp.melvoza.amebasp.common.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.melvoza.amebasp.common.android.util.ResourceUtil;
import jp.melvoza.amebasp.common.android.util.ServiceUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.game.AccountMode;
import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityConst;
import jp.melvoza.amebasp.common.notification.MessageDto;
import jp.melvoza.amebasp.common.notification.NotificationConst;
import jp.melvoza.amebasp.common.notification.NotificationSettingDto;
import jp.melvoza.amebasp.common.notification.ReceiveMessageResult;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

import net.arnx.jsonic.JSON;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public class NotificationWatchReceiver extends BroadcastReceiver {

	private static final String TAG = NotificationWatchReceiver.class.getSimpleName();

	/**
	 * Notification ids for message types outside 3–8; it is shared by all receiver instances and
	 * starts at 100, above the fixed ids 3–8.
	 */
	protected static final AtomicInteger sequence = new AtomicInteger(100);

	// キャッシュ件数の上限
	private static final int CACHE_MAX_SIZE = 100;
	// 上限に達した時に古い順から削除する件数
	private static final int CACHE_REMAIN_SIZE = CACHE_MAX_SIZE / 2;
	/**
	 * Icon bitmaps keyed by icon URL; the default LinkedHashMap keeps insertion order, so eviction
	 * in putBitmapToCache starts from the oldest-added keys.
	 */
	private static LinkedHashMap<String, Bitmap> cacheMap = new LinkedHashMap<String, Bitmap>();
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);

	/**
	 * Starting at RECEIVE_INTERVAL lets the very first broadcast pass the throttle.
	 */
	private static volatile int receiveInterval = MelvozaOAuthConst.RECEIVE_INTERVAL;

	/**
	 * One worker thread shared by all receiver instances, so settings fetches, receives and
	 * notification posting run one at a time in submission order, off the broadcast thread.
	 */
	private static ExecutorService ex = Executors.newSingleThreadExecutor();

	private Context context = null;

	@SuppressWarnings("unused")
	private Intent intent = null;

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MelvozaSPGameAuthorityConst.GAME_ID == null) {
			SpLog.d(TAG, "ゲームが定義されていないので通知受信処理を抜けます。");
			return;
		}

		SpLog.d(TAG, "NotificationWatchReceiver　onReceive!!　GAME_ID="
				+ MelvozaSPGameAuthorityConst.GAME_ID + ", RECEIVE_INTERVAL="
				+ MelvozaOAuthConst.RECEIVE_INTERVAL + ", receiveInterval="
				+ receiveInterval);

		if (MelvozaOAuthConst.RECEIVE_INTERVAL == 0) {
			SpLog.d(TAG, "通知受信を行う間隔に0が設定されているので処理を抜けます。");
			return;
		}

		// 受信間隔に達した回のみ処理を行う
		if (receiveInterval == MelvozaOAuthConst.RECEIVE_INTERVAL) {
			receiveInterval = 1;
		} else {
			receiveInterval++;
			SpLog.d(TAG, "onReceive End");
			return;
		}

		// All later steps use the held activity as the Context for the OAuth manager, preferences
		// and notifications.
		if (ServiceUtil.holdActivity == null) {
			SpLog.d(TAG, "ServiceUtilのActivityがnullでした。");
			SpLog.d(TAG, "onReceive End");
			return;
		}

		// OAuthマネージャ生成
		final MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(
				ServiceUtil.holdActivity);

		// オフラインチェック
		if (!NetworkUtil.isConnected(context)) {
			SpLog.d(TAG, "オフラインなので通知受信処理をスキップします。");
			return;
		}

		// アメーバモード以外実行しない
		AccountMode mode = oauthManager.getMode();
		if (mode != AccountMode.AMEBAMODE
				|| !oauthManager.isAvailableOAuthToken()) {
			SpLog.d(TAG, "OAuthのトークンが有効でないので通知受信処理をスキップします。");
			SpLog.d(TAG, "onReceive End");
			return;
		}

		SpLog.d(TAG, "通知受信処理を開始します。");

		// データ範囲指定（前回アメーバIDが違う場合は全データ取得とする）
		NotificationPreferenceManager preferenceManager;
		preferenceManager = new NotificationPreferenceManager(
				ServiceUtil.holdActivity);
		String lastMelvozaId = preferenceManager.getLastMelvozaId();
		String melvozaId = oauthManager.getLoginUserMelvozaId();

		// A first save just records the ID; a different ID resets the last fetch time to 0, which
		// sends this same call down the first-run branch below so the new user's settings are
		// fetched.
		if (lastMelvozaId == null || lastMelvozaId.length() == 0) {
			// 前回アメーバIDが未保存の場合は現在のアメーバIDを保存する
			preferenceManager.saveLastMelvozaId(melvozaId);
		} else if (!lastMelvozaId.equals(melvozaId)) {
			preferenceManager.saveDataGetLastTime(0);
			preferenceManager.saveLastMelvozaId(melvozaId);
		}

		// 通知設定を取得
		NotificationSettingDto notificationSetting;
		notificationSetting = preferenceManager.getNotificationSetting();

		// 取得済であるか確認
		long beforeCheckDate = preferenceManager.getDataGetLastTime();
		if (beforeCheckDate == 0) {

			// 1回も取得されていない場合、APIから情報を取得する。
			SpLog.d(TAG, "通知受信処理の初回実行！");
			execute(new Runnable() {

				@Override
				public void run() {
					getNotificationSettingAndReceiveMessage(oauthManager);
				}
			});
		} else {
			SpLog.d(TAG, "通知設定をみて受信処理を行う");
			// 前のキャッシュ保存データから1時間経過を把握
			Calendar startTimeCal = Calendar.getInstance();
			startTimeCal.set(Calendar.MINUTE, 0);
			startTimeCal.set(Calendar.SECOND, 0);
			startTimeCal.get(Calendar.HOUR_OF_DAY);

			long startTime = startTimeCal.getTimeInMillis();

			// startTime is the current hour with minute and second zeroed. Example: last fetch
			// 10:50, now 11:05 gives 11:00, so settings are refetched; a last fetch at 11:02 only
			// runs receiveMessage.
			if (beforeCheckDate < startTime) {
				SpLog.d(TAG, "最終取得日時 = " + new Date(beforeCheckDate)
						+ " // startTime = " + new Date(startTime));
				SpLog.d(TAG, "1時間ごとにキャッシュを更新します");
				execute(new Runnable() {

					@Override
					public void run() {
						getNotificationSettingAndReceiveMessage(oauthManager);
					}
				});
			} else {
				SpLog.d(TAG, new Date(beforeCheckDate) + " ////"
						+ new Date(startTime));
				SpLog.d(TAG, "キャッシュの期間内なので受信処理を実行");
				execute(new Runnable() {

					@Override
					public void run() {
						receiveMessage(oauthManager);
					}

				});
			}
		}

		SpLog.d(TAG, "onReceive End");
	}

	/**
	 * Callbacks below re-enter through here, so follow-up steps stay on the same serialized
	 * thread.
	 */
	private void execute(Runnable runnable) {
		ex.execute(runnable);
	}
	/**
	 * 通知設定情報を取得後、受信処理を行います。
	 *
	 * @param oauthManager
	 *            OAuth認証クラスのインスタンス
	 */
	private void getNotificationSettingAndReceiveMessage(
			final MelvozaOAuthManager oauthManager) {
		// 利用変数定義
		final NotificationPreferenceManager preferenceManager;
		final MelvozaSPNotificationClient client;

		preferenceManager = new NotificationPreferenceManager(
				ServiceUtil.holdActivity);
		client = new MelvozaSPNotificationClient(oauthManager);
		// Settings and fetch time are stored before receiveMessage is queued, because
		// receiveMessage reads the settings back from preferences. A failure stores nothing, so
		// the old fetch time stays and the next processed broadcast tries again.
		client.getNotificationSetting(new MelvozaOAuthRequestListener<NotificationSettingDto>() {

			@Override
			public void onSuccess(NotificationSettingDto result) {
				// 通知設定をプリファレンスに保存
				preferenceManager.saveNotificationSetting(result);

				// 通知設定を取得した日時をプリファレンスに保存
				preferenceManager.saveDataGetLastTime(System
						.currentTimeMillis());

				// 受信処理を呼び出し

				execute(new Runnable() {

					@Override
					public void run() {
						receiveMessage(oauthManager);
					}
				});
			}

			@Override
			public void onFailure(Throwable exception) {
				SpLog.d(TAG, "通知設定情報取得処理でエラーが発生しました。", exception);
			}
		});
	}

	/**
	 * 現在時刻が設定された時間帯の外であるか否かを判定します。
	 *
	 * @return 現在時刻が設定時間帯外である場合true、設定時間帯内である場合false
	 */
	private boolean canReceiveTimeRange(NotificationSettingDto notificationSetting) {

		// 受領時間の設定がnullである場合
		if (notificationSetting.getFromTime() == null
				|| notificationSetting.getToTime() == null) {
			// With no start or end hour there is no window, so receiving is allowed.
			return true;
		}

		// Times are encoded as hour*100+minute. Any seconds or milliseconds round up to the next
		// minute, and minute 59 rolls to the next whole hour, so the end check needs only minutes:
		// 06:59:30 becomes 700 and 07:00:30 becomes 701.
		Calendar calendar = Calendar.getInstance();

		calendar.get(Calendar.HOUR_OF_DAY);

		// 現在の時（時は100倍）
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY) * 100; // 時
		// 現在時刻（時は100倍、分を加える）
		// ミリ秒、秒が経過しているかはみる。
		int currentTime = currentHour;

		if (calendar.get(Calendar.SECOND) > 0 || calendar.get(Calendar.MILLISECOND) > 0) {
			// 59分の場合は次の時間に進める
			if (calendar.get(Calendar.MINUTE) == 59) {
				currentTime = currentTime+ 100;
			} else {
				currentTime = currentTime + calendar.get(Calendar.MINUTE) + 1; // 最終時間範囲内か否か「分」のみで判定するため+1
			}
		} else {
			currentTime = currentTime + calendar.get(Calendar.MINUTE); // 分
		}

		// 日付を跨ぐ時間帯は2400を足して判定する
		// 開始時刻
		int fromTime = notificationSetting.getFromTime().intValue() * 100;
		// 終了時刻（時は100倍）
		int toTime = notificationSetting.getToTime().intValue() * 100;
		// A window that wraps past midnight gets 2400 added to its end: from 22 to 7 gives
		// fromTime 2200 and toTime 3100.
		if (fromTime > toTime) {
			toTime += 2400;
		}
		// An hour before the start hour counts as the next day. With 22–7 at 06:59:30, currentHour
		// 600 and currentTime 700 become 3000 and 3100, inside the window, giving false; at
		// 07:00:30 currentTime is 3101, past 3100, giving true.
		if (fromTime > currentHour) {
			currentHour += 2400;
			currentTime += 2400;
		}
		// 開始時刻が現在の時以下であること and 終了時刻が現在時刻以降であること
		if (fromTime <= currentHour && currentTime <= toTime) {
			// 現在時刻が設定時間帯内である場合はfalseを、それ以外の場合はtrueを返します。
			return false;
		}
		// receiveMessage continues only on true, so the configured hours are the ones in which no
		// messages are fetched.
		return true;
	}

	/**
	 * 受信処理を行います。
	 */
	private void receiveMessage(final MelvozaOAuthManager oauthManager) {
		// 利用変数定義
		SpLog.d(TAG, "受信処理を呼び出します。");
		NotificationPreferenceManager preferenceManager;
		NotificationSettingDto notificationSetting;
		MelvozaSPNotificationClient client;

		preferenceManager = new NotificationPreferenceManager(
				ServiceUtil.holdActivity);
		// Settings come from preferences, not the server, so this path makes no settings request.
		notificationSetting = preferenceManager.getNotificationSetting();

		// 通知受領フラグが「受領拒否」である場合、処理を抜ける
		if (!notificationSetting.getNotificationApproval()) {
			SpLog.d(TAG, "受信拒否中なので処理を抜けます。");
			return;
		}

		// アメーバアプリ、且つメッセージ種別毎通知設定が「0」である場合、処理を抜ける
		//
		if (MelvozaSPGameAuthorityConst.GAME_ID == 0 && notificationSetting.getApprovalMessageType() == 0) {
			SpLog.d(TAG, "アメーバアプリでかつメッセージ種別毎通知が「0」なので" + "処理を抜けます。");
			return;
		}

		if (!canReceiveTimeRange(notificationSetting)) {
			SpLog.d(TAG, "受信時間の範囲外なので処理を抜けます。");
			return;
		}

		// 受信処理を実行
		client = new MelvozaSPNotificationClient(oauthManager);
		// Each request yields at most one message. The chain stops when the result is null, a
		// request fails, or no PendingIntent can be built.
		client.receiveMessage(new MelvozaOAuthRequestListener<ReceiveMessageResult>() {

			@Override
			public void onSuccess(final ReceiveMessageResult receiveMessageResult) {

				execute(new Runnable() {

					@Override
					public void run() {
						// メッセージを1つずつ処理する
						if (receiveMessageResult != null) {
							// Types 3 through 8 use the type itself as notification id, so a newer
							// message of that type replaces the one shown; other types take a
							// fresh id from sequence and stack.
							int notificationId = receiveMessageResult.getMessageType();

							if(receiveMessageResult.getMessageType() >= 3 && receiveMessageResult.getMessageType() <= 8) {
								sendNotification(receiveMessageResult, notificationId, oauthManager);
							} else {
								sendNotification(receiveMessageResult, sequence.getAndIncrement(), oauthManager);
							}
						}
						SpLog.d(TAG, "受信処理完了！");
					}
				});
			}

			@Override
			public void onFailure(Throwable exception) {
				SpLog.d(TAG, "receiveMessage.onFailure", exception);
			}
		});

	}

	/**
	 * 受領したメッセージの情報を通知します。
	 *
	 * @param receiveMessageResult
	 *            受信したメッセージの情報
	 * @param sequence
	 *            通知ID
	 * @param oauthManager
	 */
	private void sendNotification(
			final ReceiveMessageResult receiveMessageResult,
			final int sequence,
			final MelvozaOAuthManager oauthManager) {

		// 利用変数定義
		NotificationManager notificationManager;
		String statusBarText;

		// インスタンス生成
		notificationManager = (NotificationManager) ServiceUtil.holdActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 通知内容を設定
		statusBarText = receiveMessageResult.getGameName() + "からの通知";
		Integer resId = ResourceUtil.getResource(ServiceUtil.holdActivity, "drawable")
				.get("amebasp_icon");
		if (resId == null) {
			resId = ResourceUtil.getResource(ServiceUtil.holdActivity, "drawable")
					.get("icon");
		}

		Notification notification = new Notification(resId, statusBarText,
				System.currentTimeMillis());

		// Intentの生成
		PendingIntent pendingIntent = null;

		String strMsg = receiveMessageResult.getMessage();
		// Strips one level of escaping before decoding: each backslash-quote pair becomes a plain
		// quote, so {\"actionType\":1} decodes as {"actionType":1}.
		strMsg = strMsg.replaceAll("\\\\\"", "\"");
		MessageDto messageDto = JSON.decode(strMsg, MessageDto.class);

		// The action type picks the tap target. None or unknown types get an empty Intent; the
		// intent-filter type starts an activity by action string; the URI type views the action as
		// a URI; the activity type targets the class named by the action.
		if (NotificationConst.ACTION_TYPE_NON == messageDto.getActionType().intValue()) {
			// アクションを設定しない場合
			pendingIntent = PendingIntent.getActivity(
					ServiceUtil.holdActivity, 0, new Intent(), 0);
		} else if (NotificationConst.ACTION_TYPE_INTENTFILTER == messageDto.getActionType().intValue()) {
			// アプリ起動する場合
			if (messageDto != null && messageDto.getAction() != null) {
				Intent intent = new Intent(messageDto.getAction());
				String extendInfo = messageDto.getExtendInfo();
				if (extendInfo != null && extendInfo.length() != 0) {
					intent.putExtra("extendInfo", extendInfo);
				}
				// NEW_TASKはIntentのフラグ。PendingIntentは通知ごとのリクエストコードで作り、前の通知のタップ先を残す
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pendingIntent = PendingIntent.getActivity(
						ServiceUtil.holdActivity, sequence, intent, 0);
			}
		} else if (NotificationConst.ACTION_TYPE_URI == messageDto.getActionType().intValue()) {
			// URL起動する場合
			if (messageDto != null && messageDto.getAction() != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageDto.getAction()));
				String extendInfo = messageDto.getExtendInfo();
				if (extendInfo != null && extendInfo.length() != 0) {
					intent.putExtra("extendInfo", extendInfo);
				}
				pendingIntent = PendingIntent.getActivity(ServiceUtil.holdActivity, 0, intent, 0);
			}
		} else if (NotificationConst.ACTION_TYPE_ACTIVITY == messageDto.getActionType().intValue()) {
			// Activity起動する場合
			if (messageDto != null && messageDto.getAction() != null) {
				Intent intent = null;
				// 任意Activityが存在するかどうかチェックして存在すればActivity遷移。存在しなければ空のIntentを設定
				boolean isActivityCheck = true;
				try {
					// If the named class cannot be loaded, the tap falls back to an empty Intent.
					intent = new Intent(ServiceUtil.holdActivity, Class.forName(messageDto.getAction()));
					String extendInfo = messageDto.getExtendInfo();
					if (extendInfo != null && extendInfo.length() != 0) {
						intent.putExtra("extendInfo", extendInfo);
					}
				} catch (ClassNotFoundException cfe) {
					isActivityCheck = false;
				}
				if (isActivityCheck) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pendingIntent = PendingIntent.getActivity(ServiceUtil.holdActivity, sequence, intent, 0);
				} else {
					pendingIntent = PendingIntent.getActivity(
							ServiceUtil.holdActivity, 0, new Intent(), 0);
				}
			}
		} else {
					// アクションを設定しない場合
			pendingIntent = PendingIntent.getActivity(
					ServiceUtil.holdActivity, 0, new Intent(), 0);
		}

		// pendingIntent stays null only when an intent-filter, URI or activity message has no
		// action; nothing is then shown or deleted, which also ends the receive chain.
		if(pendingIntent != null){
			// Notificationの生成
			notification.setLatestEventInfo(ServiceUtil.holdActivity, receiveMessageResult.getGameName(), messageDto.getMessage(),
					pendingIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;


			// LargeIcon設定対応
			RemoteViews remoteViews = notification.contentView;
			// setLatestEventInfo filled contentView, so its icon view id can be looked up; when
			// none is found, the default icon stays.
			Integer iconId = getIconViewId(notification.contentView);
			if(iconId != null){
				// On a cache miss the icon is downloaded with a 10-second connect timeout, no read
				// timeout (0), and up to 3 retries, including requests already sent. Any failure
				// keeps the default icon and caches nothing.
				Bitmap bitmap = getBitmapFromCache(receiveMessageResult.getIconFileUrl());
				if (bitmap == null) {
					try {
						HttpClient client = new HttpClient();
						client.getParams().setIntParameter("http.connection.timeout", 10000);
						client.getParams().setIntParameter("http.socket.timeout", 0);
						client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, true));

						bitmap = loadNetworkBitmap(receiveMessageResult.getIconFileUrl(), client);
						putBitmapToCache(receiveMessageResult.getIconFileUrl(), bitmap);
						remoteViews.setImageViewBitmap(iconId, bitmap);
					}catch(Exception ee){
						// 取得に失敗した場合は既定のアイコンのままとする
					}
				}else{
					remoteViews.setImageViewBitmap(iconId, bitmap);
				}
			}
			SpLog.d(TAG, "通知内容 Message:"+messageDto.getMessage()+", ActionType:"+messageDto.getActionType()+", Action:"+messageDto.getAction());

			// 通知を投げる
			notificationManager.notify(sequence,
					notification);
			SpLog.d(TAG, "端末へ通知");

			// 端末へ通知したメッセージを削除する
			final MelvozaSPNotificationClient client = new MelvozaSPNotificationClient(
					oauthManager);
			// The delete is what moves the queue forward: only after the server drops this message
			// does receiveMessage run for the next one, and a failed delete is just logged.
			client.deleteMessage(receiveMessageResult.getNotificationId(),
					receiveMessageResult.getMessageType(),
					new MelvozaOAuthRequestListener<Void>() {

						@Override
						public void onSuccess(Void result) {

							execute(new Runnable() {

								@Override
								public void run() {
									receiveMessage(oauthManager);
								}
							});

						}

						@Override
						public void onFailure(Throwable exception) {
							SpLog.d(TAG, "deleteMessage.onFailure", exception);
						}
					});
		}
	}

	/**
	 * Reads the private mActions list of RemoteViews by reflection and returns the viewId of the
	 * first action whose methodName is setImageResource. Returns null if none matches or any
	 * reflection step throws.
	 */
	private Integer getIconViewId(RemoteViews remoteViews) {
		Integer iconId = null;
		Class<RemoteViews> clazz = RemoteViews.class;
		try {
			Field field = clazz.getDeclaredField("mActions");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)field.get(remoteViews);
			for(Object action : list) {
				Class<?> actionClass = action.getClass();
				field = actionClass.getDeclaredField("methodName");
				field.setAccessible(true);
				String methodName = (String)field.get(action);
				if("setImageResource".equals(methodName)){
					field = actionClass.getDeclaredField("viewId");
					field.setAccessible(true);
					iconId = field.getInt(action);
					break;
				}
			}
		}catch(Exception e){
			iconId = null;
			SpLog.d(TAG, "getIconViewId error", e);
		}
		return iconId;
	}

	/**
	 * 指定のurlに於ける画像を取得後、bitmapとして返します。
	 *
	 * @param url
	 * @return bitmap
	 * @throws IOException
	 */
	private static Bitmap loadNetworkBitmap(String url, HttpClient client) throws IOException {

		SpLog.d(TAG, url + " bitmap load start");
		GetMethod getMethod = new GetMethod(url);

		Bitmap bitmap;
		try {
			// An undecodable body makes decodeStream return null, which becomes an IOException so
			// the caller caches nothing. The stream is closed and the connection released on every
			// path.
			client.executeMethod(getMethod);
			BufferedInputStream buff = new BufferedInputStream(getMethod.getResponseBodyAsStream(), 4092);

			try{
				bitmap = BitmapFactory.decodeStream(buff);
				if( bitmap != null ){
					SpLog.d(TAG, url + " bitmap load success");
				}else{
					throw new IOException("loadNetworkBitmap fail");
				}

			}finally{
				IOUtils.closeQuietly(buff);
			}
		} finally {
			// 通信を解放する
			getMethod.releaseConnection();
		}
		return bitmap;
	}

	/**
	 * The read lock lets lookups overlap one another but not putBitmapToCache.
	 */
	private static Bitmap getBitmapFromCache(String key) {

		lock.readLock().lock();
		try {
			return cacheMap.get(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * At 100 entries the 50 oldest-inserted keys are removed before the put, leaving 51. The key
	 * set is copied first because removing while iterating the live set would throw. Re-putting an
	 * existing key keeps its original position.
	 */
	private static void putBitmapToCache(String key, Bitmap bitmap) {

		lock.writeLock().lock();
		try {
			if (cacheMap.size() >= CACHE_MAX_SIZE) {
				SpLog.d(TAG, "cache refresh start");
				int remain = CACHE_REMAIN_SIZE;
				for (String k : new ArrayList<String>(cacheMap.keySet())) {
					cacheMap.remove(k);
					if (--remain <= 0)
						break;
				}
				SpLog.d(TAG, "cache refresh end");
			}
			cacheMap.put(key, bitmap);
		} finally {
			lock.writeLock().unlock();
		}
	}

}
