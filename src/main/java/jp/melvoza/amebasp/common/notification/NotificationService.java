package jp.melvoza.amebasp.common.notification;

/**
 * 通知制御
 */
public interface NotificationService {

	/**
	 * メッセージの送信を行う
	 *
	 * @param sender 送信者
	 * @param message メッセージ内容
	 * @param messageType メッセージの種別
	 * @param receiverSPId 受信者のSPID
	 * @param extendInfo 拡張情報
	 */
	void sendMessage(String sender, String message, Integer messageType, long receiverSPId, String extendInfo);

	/**
	 * メッセージの受信を行う
	 *
	 * @param thisSPId SPID
	 * @return メッセージ受信結果
	 */
	ReceiveMessageResult receiveMessage(long thisSPId);

	/**
	 * 設定情報取得を行う
	 *
	 * @param spId SPID
	 * @param deviceId 端末ID
	 * @return プッシュ通知設定情報DTO
	 */
	NotificationSettingDto getNotificationSetting(long spId, String deviceId);

	/**
	 * 設定情報更新を行う
	 *
	 * @param notificationSettingDto プッシュ通知設定情報DTO
	 * @param spId SPID
	 * @param deviceId 端末ID
	 */
	void setNotificationSetting(NotificationSettingDto notificationSettingDto, long spId, String deviceId);

	/**
	 * メッセージ削除
	 *
	 * @param messageId メッセージID
	 * @param spId SPID
	 */
	void deleteMessage(long messageId, int spId);

	/**
	 * SPIDと端末情報の登録を行う
	 *
	 * @param deviceToken 端末トークン情報
	 * @param spId SPID
	 * @param deviceId 端末ID
	 */
	void registDeviceToken(String deviceToken, long spId, String deviceId);
}
