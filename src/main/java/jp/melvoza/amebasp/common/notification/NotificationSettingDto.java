/*
 * Mutable bean for a user's notification preferences. The two hour fields are boxed so that null
 * can mean no window. The approval flag and the message-type mask are primitives, so they read as
 * false and 0 until set.
 */
package jp.melvoza.amebasp.common.notification;

/**
 * 通知の設定。受け取るか、受け取る時間帯(時、未設定はnull)、受け取るメッセージの種別
 * ({@link NotificationConst} の APPROVALMESSAGETYPE_* の論理和)。
 */
public class NotificationSettingDto {

	/** 通知を受け取るか(未設定はfalse) */
	private boolean notificationApproval;

	/** 受け取る時間帯の開始(時) */
	private Integer fromTime;

	/** 受け取る時間帯の終了(時) */
	private Integer toTime;

	/** 受け取るメッセージの種別 */
	private long approvalMessageType;

	public boolean getNotificationApproval() {
		return notificationApproval;
	}

	public void setNotificationApproval(boolean notificationApproval) {
		this.notificationApproval = notificationApproval;
	}

	public Integer getFromTime() {
		return fromTime;
	}

	public void setFromTime(Integer fromTime) {
		this.fromTime = fromTime;
	}

	public Integer getToTime() {
		return toTime;
	}

	public void setToTime(Integer toTime) {
		this.toTime = toTime;
	}

	/**
	 * A bit mask of message types: a single type is enabled when the mask ANDed with that type's
	 * flag is non-zero.
	 */
	public long getApprovalMessageType() {
		return approvalMessageType;
	}

	public void setApprovalMessageType(long approvalMessageType) {
		this.approvalMessageType = approvalMessageType;
	}
}
