/*
 * Receives either the converted response or the request error.
 */
package jp.melvoza.framework.http;

public interface AsyncResponseListener<T> {
    void onSuccess(T response);

    void onFailure(HttpRequestException e);
}
