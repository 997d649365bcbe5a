package jp.melvoza.amebasp.common.notification;

/**
 * 通知に関する定数
 */
public class NotificationConst {

	/** 端末タイプ */
	public static final int DEVICE_TYPE = 2;

	/** プロパティキー：通知情報のキー */
	public static final String KEY_NOTIFICATION_EXTENDINFO = "extendInfo";

	/** 通知メッセージのaction */
	public static final String MSG_NOTIFICATION = "jp.melvoza.amebasp.common.android.NOTIFICATION";

	/** Intentのaction（開始） */
	public static final String INTENT_ACTION_START = "start";

	/** Intentのaction（停止） */
	public static final String INTENT_ACTION_STOP = "stop";

	/** Intentのaction（タイマー） */
	public static final String INTENT_ACTION_INTERVAL = "interval";

	/** デフォルトの通知受信間隔 */
	public static final int DEFAULT_RECEIVE_INTERVAL = 0;

	/** 1分（ミリ秒） */
	public static final int REPEAT_INTERVAL = 60 * 1000;

	/** メッセージの種別：ブログコメント */
	public static final int APPROVALMESSAGETYPE_BLOGCOMMENT = (0x01 << 0);

	/** メッセージの種別：ブログリーダー登録 */
	public static final int APPROVALMESSAGETYPE_BLOGREADER = (0x01 << 1);

	/** メッセージの種別：新着メッセージ */
	public static final int APPROVALMESSAGETYPE_NEWMESSAGE = (0x01 << 2);

	/** メッセージの種別：新着ぺた */
	public static final int APPROVALMESSAGETYPE_NEWPETA = (0x01 << 3);

	/** メッセージの種別：グループ加入申請 */
	public static final int APPROVALMESSAGETYPE_GROUPJOIN = (0x01 << 4);

	/** メッセージの種別：アメーバメンバーズ登録状態 */
	public static final int APPROVALMESSAGETYPE_AMEMBERINFO = (0x01 << 5);

	/** アクションタイプ：なし */
	public static final int ACTION_TYPE_NON = 1;

	/** アクションタイプ：Intentのaction */
	public static final int ACTION_TYPE_INTENTFILTER = 2;

	/** アクションタイプ：リンク先URI */
	public static final int ACTION_TYPE_URI = 3;

	/** アクションタイプ：リンク先アクティビティ */
	public static final int ACTION_TYPE_ACTIVITY = 4;

	/**
	 * コンストラクタ：private
	 */
	private NotificationConst() {
	}
}
