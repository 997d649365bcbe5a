/*
 * Mutable bean describing one notification: its text, the kind of action it triggers, the action
 * value and extra data. No field has a default, so any property that was never set reads as null.
 */
package jp.melvoza.amebasp.common.notification;

/**
 * 通知メッセージ。JSONにして送信し、受信結果のメッセージ({@link ReceiveMessageResult#getMessage()})から戻す。
 */
public class MessageDto {

	/** 本文 */
	private String message;

	/** アクションの種別({@link NotificationConst} の ACTION_TYPE_*) */
	private Integer actionType;

	/** アクション(Intentのaction、URI、Activityのクラス名) */
	private String action;

	/** 拡張情報(起動するIntentの extendInfo) */
	private String extendInfo;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
	}
}
