/*
 * Message-only subtype of ServerCallException, so catching the base type also covers it.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * オフライン時にサーバを呼び出そうとした場合に投げる例外
 */
public class OfflineServerCallException extends ServerCallException {

    private static final long serialVersionUID = 1L;

    public OfflineServerCallException(final String message) {
        super(message);
    }
}
