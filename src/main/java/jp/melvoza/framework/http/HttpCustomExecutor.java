/*
 * The subclass converts the response body itself through convert(), so null is passed as the
 * HttpResponseConverter and is never used.
 */
package jp.melvoza.framework.http;

public abstract class HttpCustomExecutor<T> extends HttpExecutor<T> {

    public HttpCustomExecutor(HttpRequester httpRequester) {
        super(httpRequester, null);
    }

    @Override
    protected T convertResponseEntity(String responseEntity, Class<T> clazz) throws HttpResponseConvertException {
        return convert(responseEntity, clazz);
    }

    public abstract T convert(String responseEntity, Class<T> clazz);

}
