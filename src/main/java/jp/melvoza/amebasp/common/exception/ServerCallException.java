/*
 * Checked base type for failed server calls. UnauthorizedException, BadResponseCodeException and
 * the other call failures extend it, so one catch covers them all.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * サーバ呼び出しに失敗した場合に投げる例外の基底クラス
 */
public class ServerCallException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerCallException() {
        super();
    }

    public ServerCallException(final String message) {
        super(message);
    }

    public ServerCallException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ServerCallException(final Throwable cause) {
        super(cause);
    }
}
