/*
 * Checked exception for a failed request. It carries the HTTP status code and response body, or
 * wraps a cause such as a conversion error. Both add methods return this for chaining.
 */
package jp.melvoza.framework.http;

public class HttpRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private int httpStatusCode;

    private String httpEntity;

    public HttpRequestException() {
        super();
    }

    public HttpRequestException(Throwable throwable) {
        super(throwable);
    }

    public HttpRequestException addHttpStatusCode(int statusCode) {
        this.httpStatusCode = statusCode;
        return this;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    public HttpRequestException addHttpEntity(String httpEntity) {
        this.httpEntity = httpEntity;
        return this;
    }

    public String getHttpEntity() {
        return this.httpEntity;
    }

    /**
     * The status code reads 0 when it was never set. The output is "httpStatusCode = 404", a
     * newline, "httpEntity = " plus the body, then Throwable's own toString appended directly
     * after the body.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("httpStatusCode = ");
        str.append(this.httpStatusCode);
        str.append("\n");
        str.append("httpEntity = ");
        str.append(this.httpEntity);
        str.append(super.toString());
        return str.toString();
    }
}
