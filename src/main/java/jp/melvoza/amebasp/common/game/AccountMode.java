package jp.melvoza.amebasp.common.game;

/**
 * アカウントモードを定義するenum
 *
 */
public enum AccountMode {
	/**
	 * 不明値
	 */
	UNDECIDEDMODE(-1), 

	/**
	 * 未登録のアカウント
	 */
	NONMEMBERMODE(0), 

	/**
	 * 登録済のアカウント
	 */
	AMEBAMODE(1);
	/**
	 * Numeric code for the mode; UNDECIDEDMODE uses -1 so it stays apart from 0 and 1.
	 */
	private int value;

	/**
	 * コンストラクタ
	 * @param value アカウントモードの値
	 */
	private AccountMode(final int value) {
		this.value = value;
	}

	/**
	 * アカウントモードを返す
	 * @return アカウントモード
	 */
	public int getValue() {
		return value;
	}
}
