/*
 * Subtype of ServerCallException with no message and no cause.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * RPCサーバがログイン失敗を返した場合に投げる例外
 */
public class LoginFailureException extends ServerCallException {

    private static final long serialVersionUID = 1L;

    public LoginFailureException() {
        super();
    }
}
