/*
 * Carries the HTTP status that checkStatusCode rejected, readable through getResponseCode. A 401
 * is reported as UnauthorizedException instead.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * サーバが成功以外のレスポンスコードを返した場合に投げる例外
 */
public class BadResponseCodeException extends ServerCallException {

    private static final long serialVersionUID = 1L;

    /** レスポンスコード */
    private final int responseCode;

    public BadResponseCodeException(final int responseCode) {
        // Builds a default message: 503 gives "bad response code: 503".
        this("bad response code: " + responseCode, responseCode);
    }

    public BadResponseCodeException(final String message, final int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
