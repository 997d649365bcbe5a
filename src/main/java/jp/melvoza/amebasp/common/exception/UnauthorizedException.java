/*
 * Checked exception that checkStatusCode throws for any 401 reply, which lets callers tell it
 * apart from other bad statuses.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * 有効なアクセストークンがない場合、またはサーバが401を返した場合に投げる例外
 */
public class UnauthorizedException extends ServerCallException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(final String message) {
        super(message);
    }
}
