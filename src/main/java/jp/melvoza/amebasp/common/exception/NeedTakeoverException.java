package jp.melvoza.amebasp.common.exception;

/**
 * 引継ぎが必要な場合に投げる例外
 *
 */
public class NeedTakeoverException extends ServerCallException {

    /**
     * シリアルバージョン UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public NeedTakeoverException() {
        // All four constructors only pass their arguments on to ServerCallException.
        super();

    }

    /**
     * コンストラクタ
     *
     * @param message 例外メッセージ
     */
    public NeedTakeoverException(final String message) {
        super(message);

    }

    /**
     * コンストラクタ
     *
     * @param message 例外メッセージ
     * @param cause 例外
     */
    public NeedTakeoverException(final String message, final Throwable cause) {
        super(message, cause);

    }

    /**
     * コンストラクタ
     *
     * @param cause 例外
     */
    public NeedTakeoverException(final Throwable cause) {
        super(cause);

    }
}
