/*
 * Sends push-notification requests to a remote NotificationService. Each public method first sets
 * the OAuth client ID, secret and scope on the shared oauthManager. It then asks the superclass
 * for an RPC proxy bound to the caller's listener and makes one service call. Outcomes reach that
 * listener. Game-scoped calls also pass getGameId and a token from createGameToken over the values
 * being sent. updateCacheNotificationSetting chains a settings fetch with
 * NotificationPreferenceManager to keep a local cache.
 */
package jp.melvoza.amebasp.common.android.notification;

import android.content.Context;

import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityClient;
import jp.melvoza.amebasp.common.notification.MessageDto;
import jp.melvoza.amebasp.common.notification.NotificationService;
import jp.melvoza.amebasp.common.notification.NotificationSettingDto;
import jp.melvoza.amebasp.common.notification.ReceiveMessageResult;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

import net.arnx.jsonic.JSON;

/**
 * ○ プッシュ通知用のクライアントクラス
 */
public class MelvozaSPNotificationClient extends MelvozaSPGameAuthorityClient {

	/**
	 * The manager is handed to the superclass; the oauthManager used unqualified below comes from
	 * there.
	 */
	public MelvozaSPNotificationClient(final MelvozaOAuthManager oauthManager) {
		super(oauthManager);
	}

	/**
	 * メッセージを送信する
	 *
	 * @param toMelvozaId
	 *            送信先AmebaID
	 * @param contents
	 *            メッセージ本文
	 * @param actionType
	 *            アクションの種別
	 * @param action
	 *            アクション
	 * @param listener
	 */
	public void sendMessage(final String toMelvozaId, final String contents,
	        final int actionType,final String action,
			final MelvozaOAuthRequestListener<Void> listener) {
		// 送信メッセージの作成
		final MessageDto messageDto = new MessageDto();
		// Only these three fields are set; the DTO is JSON-encoded further down, so fields added
		// later must be set here too.
		messageDto.setMessage(contents);
		messageDto.setActionType(actionType);
		messageDto.setAction(action);

		// クライアントIDのセット
		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

		// A new proxy per call, bound to this call's listener, so listeners are never shared
		// between requests.
		final NotificationService notificationService = super
				.<NotificationService> createRPCProxy(
						NotificationService.class, listener);

		// The token is built from the same recipient, JSON text and literal 2 that are sent, so
		// these three arguments must change together.
		notificationService.sendMessage(toMelvozaId,
				JSON.encode(messageDto), 2, super.getGameId(),
						super.createGameToken(toMelvozaId,
								JSON.encode(messageDto), 2));

	}

	/**
	 * 受信メッセージを取得する
	 *
	 * @param listener
	 */
	public void receiveMessage(
			final MelvozaOAuthRequestListener<ReceiveMessageResult> listener) {
		// クライアントIDのセット
		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

		final NotificationService notificationService = super
				.<NotificationService> createRPCProxy(
						NotificationService.class, listener);
		// Sends only the game ID, with no game token, unlike the settings calls.
		notificationService.receiveMessage(super.getGameId());
	}

	/**
	 * メッセージを削除する
	 *
	 * @param messageSeq
	 *            削除するメッセージのID
	 * @param deleteType
	 *            削除対象のメッセージ種別
	 * @param listener
	 */
	public void deleteMessage(
	        final long messageSeq, final int deleteType,
			final MelvozaOAuthRequestListener<Void> listener) {
		// クライアントIDのセット
		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

		final NotificationService notificationService = super
				.<NotificationService> createRPCProxy(
						NotificationService.class, listener);

		// Sends neither game ID nor token, only the message sequence and delete type.
		notificationService.deleteMessage(messageSeq, deleteType);

	}

	/**
	 * 通知設定を取得する。
	 *
	 * @param listener
	 */
	public void getNotificationSetting(
			final MelvozaOAuthRequestListener<NotificationSettingDto> listener) {
		// クライアントIDのセット
		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

		final NotificationService notificationService = super
				.<NotificationService> createRPCProxy(
						NotificationService.class, listener);

		// Uses the no-argument token variant, since the request carries no payload besides the
		// game ID.
		notificationService.getNotificationSetting(super.getGameId(), super.createGameToken());

	}

	/**
	 * ユーザの通知設定を行う
	 *
	 * @param notificationApproval
	 *            通知を許可するか
	 * @param fromTime
	 *            通知時間帯の開始（toTimeと同じ場合は設定しない）
	 * @param toTime
	 *            通知時間帯の終了
	 * @param approvalMessageType
	 *            許可するメッセージ種別
	 * @param listener
	 */
	public void setNotificationSetting(final boolean notificationApproval,final int fromTime,
	        final int toTime,final long approvalMessageType,
			final MelvozaOAuthRequestListener<Void> listener) {
		final NotificationSettingDto notificationSettingDto = new NotificationSettingDto();
		notificationSettingDto.setNotificationApproval(notificationApproval);
		// Equal bounds, such as 0 and 0, leave both time fields at whatever the new DTO starts
		// with.
		if(fromTime != toTime){
		    notificationSettingDto.setFromTime(fromTime);
		    notificationSettingDto.setToTime(toTime);
		}
		notificationSettingDto.setApprovalMessageType(approvalMessageType);

		// クライアントIDのセット
		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

		final NotificationService notificationService = super
				.<NotificationService> createRPCProxy(
						NotificationService.class, listener);

		// The token is computed from the finished DTO, so every field must be set before this
		// line.
		notificationService.setNotificationSetting(notificationSettingDto,super.getGameId(),super.createGameToken(notificationSettingDto));

	}


	/**
	 * 通知設定の取得し、キャッシュの更新を行う
	 *
	 * @param listener
	 */
	public void updateCacheNotificationSetting(final Context context,
			final MelvozaOAuthRequestListener<NotificationSettingDto> listener) {
		final NotificationPreferenceManager preferenceManager = new NotificationPreferenceManager(
				context);
		// A second client over the same oauthManager performs the fetch; this instance only wires
		// the result into the cache.
		final MelvozaSPNotificationClient client = new MelvozaSPNotificationClient(
				oauthManager);
		// 【melvoza】設定情報の取得
		client.getNotificationSetting(new MelvozaOAuthRequestListener<NotificationSettingDto>() {
				@Override
				public void onSuccess(final NotificationSettingDto result) {
					// A null result skips every cache write but still reaches the caller's
					// listener as null.
					if (result != null) {
						final String lastMelvozaId = preferenceManager
								.getLastMelvozaId();
						final String melvozaId = oauthManager
								.getLoginUserMelvozaId();
						// MelvozaID未保存時またはユーザ変更時のみ更新
						if (lastMelvozaId == null || lastMelvozaId.length() == 0) {
							preferenceManager.saveLastMelvozaId(melvozaId);
						} else if (!lastMelvozaId.equals(melvozaId)) {
							preferenceManager.saveLastMelvozaId(melvozaId);
						}
						// Settings and fetch time are saved for each non-null result, whichever ID
						// branch ran.
						preferenceManager.saveNotificationSetting(result);
						// 通知取得最終日時の更新
						preferenceManager
								.saveDataGetLastTime(System.currentTimeMillis());
					}
					// Called after the cache writes commit, so the caller can read the updated
					// cache at once.
					listener.onSuccess(result);
				}
				@Override
				public void onFailure(final Throwable exception) {
					// Failures pass through unchanged and leave the cache untouched.
					listener.onFailure(exception);
				}
		});

	}



}
