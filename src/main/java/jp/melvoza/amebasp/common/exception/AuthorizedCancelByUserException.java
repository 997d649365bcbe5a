/*
 * Message-only subtype of ServerCallException, so a user cancellation can be caught on its own or
 * together with other call failures.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * ログイン画面でユーザが認証をキャンセルした場合に投げる例外
 */
public class AuthorizedCancelByUserException extends ServerCallException {

    private static final long serialVersionUID = 1L;

    public AuthorizedCancelByUserException(final String message) {
        super(message);
    }
}
