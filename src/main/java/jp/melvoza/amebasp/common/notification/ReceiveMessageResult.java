/*
 * Mutable bean for one received notification: its type, the sending game's name, the message
 * payload, an icon URL and an ID. Numeric fields read as 0 and strings as null until set. The
 * message string must be decoded separately to obtain a MessageDto.
 */
package jp.melvoza.amebasp.common.notification;

/**
 * 受信したメッセージ。message は {@link MessageDto} のJSON。
 */
public class ReceiveMessageResult {

	/** メッセージの種別 */
	private int messageType;

	/** 送信元のゲーム(アプリ)の名前 */
	private String gameName;

	/** メッセージ({@link MessageDto} のJSON) */
	private String message;

	/** 通知に表示するアイコンのURL */
	private String iconFileUrl;

	/** 通知ID(削除に使う) */
	private long notificationId;

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getIconFileUrl() {
		return iconFileUrl;
	}

	public void setIconFileUrl(String iconFileUrl) {
		this.iconFileUrl = iconFileUrl;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}
}
