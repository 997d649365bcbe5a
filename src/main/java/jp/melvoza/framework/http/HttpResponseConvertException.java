/*
 * Wraps any failure raised while a HttpResponseConverter turns response text into an object,
 * keeping the cause.
 */
package jp.melvoza.framework.http;

/**
 * {@link HttpResponseConverter}で発生した例外を表す。
 * 
 */
public class HttpResponseConvertException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpResponseConvertException(Throwable throwable) {
        super(throwable);
    }

}
